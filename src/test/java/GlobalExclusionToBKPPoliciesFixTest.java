import static org.junit.Assert.assertEquals;

import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import Utility.com.parablu.GlobalExclusionToBKPPoliciesFix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GlobalExclusionToBKPPoliciesFixTest {

	private MongoServer server;

	@Before
	public void startStandIn() throws Exception {
		server = new MongoServer(new MongoStandIn("USERNAME", "PASSWORD"));
		server.bind("127.0.0.1", 0);
	}

	@After
	public void stopStandIn() {
		server.shutdownNow();
	}

	private String[] settings(String mongoIP) throws Exception {
		Path file = Files.createTempFile("config", ".properties");
		Files.writeString(file, "mongoIP=" + mongoIP + "\nmongoPort=" + server.getLocalAddress().getPort());
		return new String[] { file.toString() };
	}

	@Test
	public void linksListedFoldersToEveryPolicyOnce() throws Exception {
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@127.0.0.1:"
				+ server.getLocalAddress().getPort() + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		DBRef oneDrive = new DBRef("EXCLUDED_FOLDERS", new ObjectId());
		DBRef cookies = new DBRef("EXCLUDED_FOLDERS", new ObjectId());
		db.getCollection("EXCLUDED_FOLDERS").insertMany(List.of(
				new Document("_id", oneDrive.getId()).append("folderPath", "{OneDrive}"),
				new Document("folderPath", "{user.home}\\Downloads"),
				new Document("folderPath", "{onedrive}"),
				new Document("_id", cookies.getId()).append("folderPath", "{user.home}\\Cookies")));
		MongoCollection<Document> policies = db.getCollection("BACKUP_POLICY");
		policies.insertMany(List.of(new Document("policyName", "new"),
				new Document("policyName", "old").append("excludedFolders", List.of(cookies))));

		String[] args = settings("127.0.0.1");
		GlobalExclusionToBKPPoliciesFix.main(args);
		List<Document> linked = policies.find().into(new ArrayList<>());
		assertEquals(List.of(oneDrive, cookies), linked.get(0).get("excludedFolders"));
		assertEquals(List.of(cookies, oneDrive), linked.get(1).get("excludedFolders"));
		GlobalExclusionToBKPPoliciesFix.main(args);
		assertEquals(linked, policies.find().into(new ArrayList<>()));
		client.close();
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void refusesEmptyMongoIP() throws Exception {
		GlobalExclusionToBKPPoliciesFix.main(settings(""));
	}
}
