package server;

import java.util.ArrayList;
import java.util.List;

/**
 * An open trade between two characters: the bag slots and the money each one offers. An offer
 * locks that side (it can't be changed); the goods move when both sides locked and confirmed.
 */
final class Trade {
    final Hero a;
    final Hero b;
    final List<Integer> offerA = new ArrayList<>();
    final List<Integer> offerB = new ArrayList<>();
    /** the items in the offered slots when locked, and their counts */
    final List<Item> itemsA = new ArrayList<>();
    final List<Item> itemsB = new ArrayList<>();
    private final List<Integer> countsA = new ArrayList<>();
    private final List<Integer> countsB = new ArrayList<>();
    int moneyA;
    int moneyB;
    boolean lockedA;
    boolean lockedB;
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

    boolean lockedBy(Hero h) {
        return h == a ? lockedA : lockedB;
    }

    List<Item> itemsOf(Hero h) {
        return h == a ? itemsA : itemsB;
    }

    /** Records h's offer: its bag slots and money; that side is locked from now on. */
    void lock(Hero h, List<Integer> slots, int money) {
        offerOf(h).addAll(slots);
        for (int s : slots) {
            itemsOf(h).add(h.bag[s]);
            (h == a ? countsA : countsB).add(h.bag[s].count);
        }
        if (h == a) {
            moneyA = money;
            lockedA = true;
        } else {
            moneyB = money;
            lockedB = true;
        }
    }

    /** Whether h's offered slots still hold the items (and counts) seen when it locked. */
    boolean unchanged(Hero h) {
        List<Integer> slots = offerOf(h);
        List<Integer> counts = h == a ? countsA : countsB;
        for (int i = 0; i < slots.size(); i++) {
            Item it = h.bag[slots.get(i)];
            if (it != itemsOf(h).get(i) || it.count != counts.get(i)) {
                return false;
            }
        }
        return true;
    }
}
