/*
 * Checks that a Mongo DAO reaches its database through a data source manager whose client points
 * at an in-memory MongoServer, whose port is published in a system property. The server starts
 * once per class and the property is cleared before shutdown. The first test saves, finds and bulk
 * writes through the DAO's template and counts client creations. The second sends two threads into
 * the first getDataSource call at once and expects both to get the same client.
 */
package com.telverix.common.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.telverix.common.mongo.dao.MongoBaseDao;
import com.telverix.common.mongo.models.BaseMongoEntity;
import com.telverix.servicediscovery.model.KnownService;
import com.telverix.servicediscovery.services.AuthenticatedMongoDBService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.mongodb.MongoClient;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.WriteModel;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoBaseDaoTest {

	private static MongoServer server;

	@BeforeClass
	public static void startServer() {
		server = new MongoServer(new MemoryBackend());
		// bind() listens on a free port; the tests expect the manager's lookup of the Mongo
		// service to read that port from this property.
		System.setProperty("INTOUCH_DB_MONGO.mongo.port", String.valueOf(server.bind().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		// Clearing the property stops later classes from resolving a port that no longer answers.
		System.clearProperty("INTOUCH_DB_MONGO.mongo.port");
		server.shutdownNow();
	}

	private static class EventsManager extends MongoDataSourceManager {
		/**
		 * Counts createMongoClient calls, so tests can prove the client is built once and then
		 * reused.
		 */
		private int created;

		EventsManager() {
			super(KnownService.INTOUCH_DB_MONGO, "events");
		}

		@Override
		protected MongoClient createMongoClient(AuthenticatedMongoDBService dbService) {
			created++;
			return new MongoClient(dbService.getAddress(), dbService.getPort());
		}
	}

	private static class Event extends BaseMongoEntity {
		private final String name;
		private final int count;

		Event(String name, int count) {
			this.name = name;
			this.count = count;
		}

		@Override
		public Document toMongoDocument() {
			// Only name and count are stored; names() reads exactly these two fields back.
			return new Document("name", name).append("count", count);
		}
	}

	private static class EventDao extends MongoBaseDao<Event> {
		private final EventsManager manager = new EventsManager();

		@Override
		protected MongoDataSourceManager getDataSourceManager() {
			return manager;
		}

		@Override
		protected String getDatabase() {
			return "events";
		}

		@Override
		protected String getCollection() {
			return "event";
		}

		/**
		 * getTemplate hands back a template without type arguments, hence the unchecked conversion
		 * to the typed template.
		 */
		@SuppressWarnings("unchecked")
		BaseMongoTemplate<Event, String> template() {
			return getTemplate(getCollection());
		}
	}

	/**
	 * Renders each document as name=count in the order find returns them, so the list assertions
	 * also check that order.
	 */
	private static List<String> names(Iterable<Document> documents) {
		List<String> names = Lists.newArrayList();
		for (Document document : documents) {
			names.add(document.getString("name") + "=" + document.getInteger("count"));
		}
		return names;
	}

	@Test
	public void savesFindsAndBulkWritesThroughTheDiscoveredServer() {
		EventDao dao = new EventDao();
		// warmup builds the client eagerly, so one creation is already counted before any query.
		dao.manager.warmup();
		assertEquals(1, dao.manager.created);
		BaseMongoTemplate<Event, String> template = dao.template();
		template.save(new Event("a", 1));
		template.save(ImmutableList.of(new Event("b", 2), new Event("c", 3)));
		// The $gte 2 filter keeps b=2 and c=3 and drops a=1.
		assertEquals(ImmutableList.of("b=2", "c=3"), names(template.find(new Document("count", new Document("$gte", 2)))));

		// One insert of d=4 plus one update of a's count to 9, sent as a single bulk write, give
		// one inserted and one modified document.
		List<WriteModel<Document>> writes = ImmutableList.<WriteModel<Document>> of(new InsertOneModel<Document>(new Event("d", 4).toMongoDocument()),
				new UpdateOneModel<Document>(Filters.eq("name", "a"), Updates.set("count", 9)));
		BulkWriteResult result = template.bulkWrite(writes);
		assertEquals(1, result.getInsertedCount());
		assertEquals(1, result.getModifiedCount());
		assertEquals(ImmutableList.of("a=9", "d=4"), names(template.find(new Document("name", new Document("$in", ImmutableList.of("a", "d"))))));

		// With no separate slave service, master and slave requests yield the same client, and the
		// count staying at 1 shows nothing new was built.
		assertSame(dao.manager.getDataSource(false), dao.manager.getDataSource(true));
		assertEquals(1, dao.manager.created);
		dao.manager.getDataSource(false).close();
	}

	@Test
	public void concurrentFirstRequestsShareOneClient() throws Exception {
		// Each thread entering createMongoClient counts down and waits up to 500 ms for the other.
		// If creation is serialized, the first caller times out alone and the second then finds
		// the cached client.
		final CountDownLatch creating = new CountDownLatch(2);
		final EventsManager manager = new EventsManager() {
			@Override
			protected MongoClient createMongoClient(AuthenticatedMongoDBService dbService) {
				creating.countDown();
				Uninterruptibles.awaitUninterruptibly(creating, 500, TimeUnit.MILLISECONDS);
				return super.createMongoClient(dbService);
			}
		};
		final AtomicReference<MongoClient> other = new AtomicReference<MongoClient>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				other.set(manager.getDataSource(false));
			}
		});
		thread.start();
		MongoClient client = manager.getDataSource(false);
		thread.join();
		// Both threads must hold the same client.
		assertSame(client, other.get());
		client.close();
		other.get().close();
	}
}
