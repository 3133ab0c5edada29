package server;

import java.util.ArrayList;
import java.util.List;

/** A party; its id is the leader's character id. */
final class Party {
    static final int MAX = 6;
    Hero leader;
    final List<Hero> members = new ArrayList<>();

    Party(Hero leader) {
        this.leader = leader;
        members.add(leader);
    }
}
