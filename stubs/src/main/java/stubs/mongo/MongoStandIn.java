/*
 * Stand-in for the MongoDB server, which no registry serves (see README): mongo-java-server with its
 * in-memory backend, listening on the host and port given as arguments (default localhost 27017).
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    /**
     * Port 0 picks a free port; the server's local address tells which.
     */
    public static MongoServer start(String host, int port) {
        // The data lives only in memory and is lost when the process stops, unlike a MongoDB
        // server, which keeps it on disk.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = start(host, port);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
