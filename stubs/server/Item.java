package server;

import java.util.ArrayList;
import java.util.List;

/** One stack in a bag, box or equipment slot. */
final class Item {
    final int templateId;
    int count;
    int grade;
    int upgrade;
    boolean locked;
    long expiresAt;
    /** pairs {optionId, value} */
    final List<int[]> options = new ArrayList<>();

    Item(int templateId, int count) {
        this.templateId = templateId;
        this.count = count;
    }

    Item copy(int n) {
        Item c = new Item(templateId, n);
        c.grade = grade;
        c.upgrade = upgrade;
        c.locked = locked;
        c.expiresAt = expiresAt;
        for (int[] o : options) {
            c.options.add(new int[] {o[0], o[1]});
        }
        return c;
    }

    Data.ItemTemplate template() {
        return Data.item(templateId);
    }
}
