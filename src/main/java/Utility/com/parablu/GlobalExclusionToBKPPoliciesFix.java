/*
 * Reads Mongo connection settings from the properties file named by the first argument and
 * connects to the parablu001 database. It then goes through every BACKUP_POLICY document and adds
 * DBRefs to those EXCLUDED_FOLDERS documents whose folderPath is in the fixed list below. Refs
 * already on a policy are detected by id and not added twice. Each policy's merged excludedFolders
 * array is written back with one $set update, and the client is closed after all policies are
 * processed.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class GlobalExclusionToBKPPoliciesFix {

	public static void main(String[] args) throws ConfigurationException {
		// args[0] must be the path of the properties file; running with no argument fails on this
		// array access.
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println(
					"mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		} else {
			System.out.println("mongo IP:"+mongoIP);
			MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
            MongoClient client = new MongoClient(uri);
            MongoDatabase db = client.getDatabase(uri.getDatabase());
			MongoCollection<Document> excludedFoldersDBCollection = db.getCollection("EXCLUDED_FOLDERS");
			MongoCollection<Document> bkpPolicyDBCollection = db.getCollection("BACKUP_POLICY");
			FindIterable<Document> policyList = bkpPolicyDBCollection.find();
			FindIterable<Document> excludedFolderList = excludedFoldersDBCollection.find();
			// Folder paths that every backup policy must exclude
			List<String> excludedFolderPathList = new ArrayList<String>();
			excludedFolderPathList.add("{OneDrive}");
			excludedFolderPathList.add("{user.home}\\Documents\\My Pictures");
			excludedFolderPathList.add("{user.home}\\Documents\\My Videos");
			excludedFolderPathList.add("{user.home}\\Documents\\My Music");
			excludedFolderPathList.add("{user.home}\\Templates");
			excludedFolderPathList.add("{user.home}\\Local Settings");
			excludedFolderPathList.add("{user.home}\\Cookies");
			excludedFolderPathList.add("{user.home}\\NetHood");
			excludedFolderPathList.add("{user.home}\\PrintHood");
			excludedFolderPathList.add("{user.home}\\Application Data");
			excludedFolderPathList.add("{user.home}\\My Documents");
			excludedFolderPathList.add("{user.home}\\Start Menu");
			excludedFolderPathList.add("{user.home}\\SendTo");

			for (Document policy : policyList) {
				// The policy's existing refs are kept and new ones are appended after them, so
				// earlier entries and their order survive the update; the value is null when the
				// policy has no excludedFolders field.
				List<DBRef> userExcludedFoldersList = (List) policy.get("excludedFolders");
				System.out.println(
						policy.getString("policyName") + ":" + "excluded folder list:" + userExcludedFoldersList);
				if (userExcludedFoldersList == null) {
					userExcludedFoldersList = new ArrayList<DBRef>();
				}
				// Iterating the FindIterable again runs a fresh query, so each policy is compared
				// against all EXCLUDED_FOLDERS documents.
				for (Document userExcludedFolder : excludedFolderList) {
					String folderPath = userExcludedFolder.getString("folderPath");
					System.out.println("folderPath from db:" + folderPath);

					// The match uses String.equals, so a path that differs in case or separators
					// is skipped, and a null folderPath never matches.
					if (excludedFolderPathList.contains(folderPath)) {
						ObjectId id = userExcludedFolder.getObjectId("_id");
						DBRef dbRef = new DBRef("EXCLUDED_FOLDERS", id);
						boolean pathAlreadyExist = false;
						for (DBRef existingDbRef : userExcludedFoldersList) {
							// For example, if the policy already holds a ref with id X and the
							// matching "{user.home}\\Cookies" document also has _id X, nothing is
							// added; a matching "{OneDrive}" document with a new _id Y is
							// appended.
							if (existingDbRef.getId().toString().equalsIgnoreCase(id.toString())) {
								pathAlreadyExist = true;
								break;
							}
						}
						if (!pathAlreadyExist) {
							userExcludedFoldersList.add(dbRef);
						}

					}

				}
				BasicDBObject bkpPolicySearchQuery = new BasicDBObject();
				// Filtering on this policy's own _id limits the write to one document, and $set
				// replaces the whole array with the merged list even when nothing new was added.
				bkpPolicySearchQuery.append("_id", policy.get("_id"));
				BasicDBObject bkpPolicyUpdateFields = new BasicDBObject();
				bkpPolicyUpdateFields.append("excludedFolders", userExcludedFoldersList);
				BasicDBObject updatebkpPolicyQuery = new BasicDBObject();
				updatebkpPolicyQuery.append("$set", bkpPolicyUpdateFields);
				bkpPolicyDBCollection.updateOne(bkpPolicySearchQuery, updatebkpPolicyQuery);
			}
			// The client is closed only after every policy has been updated.
			client.close();
		}
	}

}
