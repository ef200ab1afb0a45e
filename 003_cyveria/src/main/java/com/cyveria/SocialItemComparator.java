package com.cyveria;

import java.util.Comparator;

public final class SocialItemComparator implements Comparator {
    @Override
    public final int compare(Object s1, Object s2) {
        // Sorts by displayOrder ascending; equal values keep their order.
        return Integer.compare(((SocialItem) s1).displayOrder, ((SocialItem) s2).displayOrder);
    }
}
