package server;

import java.util.ArrayList;
import java.util.List;

/** An open trade between two characters: the bag slots each one offers. */
final class Trade {
    final Hero a;
    final Hero b;
    final List<Integer> offerA = new ArrayList<>();
    final List<Integer> offerB = new ArrayList<>();
    boolean confirmedA;
    boolean confirmedB;

    Trade(Hero a, Hero b) {
        this.a = a;
        this.b = b;
    }

    Hero partner(Hero h) {
        return h == a ? b : a;
    }

    List<Integer> offerOf(Hero h) {
        return h == a ? offerA : offerB;
    }
}
