/*
 * A plain stand-in, part of StandInServer: the game part's answers.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class GameStandIn {
    private final StandInServer owner;

    GameStandIn(StandInServer owner) {
        this.owner = owner;
    }

    void register(HttpServer server) {
    }
}
