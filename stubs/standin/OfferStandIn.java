/*
 * A plain stand-in, part of StandInServer: the offer part's answers.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

public class OfferStandIn {
    private final StandInServer owner;

    OfferStandIn(StandInServer owner) {
        this.owner = owner;
    }

    void register(HttpServer server) {
    }
}
