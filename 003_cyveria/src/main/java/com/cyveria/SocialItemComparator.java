package com.cyveria;

import java.util.Comparator;

public final class SocialItemComparator implements Comparator<SocialItem> {
    @Override
    public final int compare(SocialItem s1, SocialItem s2) {
        // Sorts by displayOrder ascending; equal values keep their order.
        return Integer.compare(s1.displayOrder, s2.displayOrder);
    }
}
