/*
 * Sorts NotifKind values by ordinal, so reordering the NotifKind constants changes the sort order,
 * and elements of any other type throw ClassCastException.
 */
package com.galmeto.sysreadoutmonitor.widget;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders notification kinds by their declaration order; both variants compare alike. */
public final class NotifKindComparator implements Comparator {
    public final int variant;

    public NotifKindComparator(int variant) {
        this.variant = variant;
    }

    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        // variant picks a branch, but 0 and every other value run the same comparison; ordinals 2
        // and 0 compare positive, so the ordinal-0 kind sorts first.
        switch (this.variant) {
            case 0:
                return ComparisonsKt.compareValues(Integer.valueOf(((NotifKind) t).ordinal()), Integer.valueOf(((NotifKind) t2).ordinal()));
            default:
                return ComparisonsKt.compareValues(Integer.valueOf(((NotifKind) t).ordinal()), Integer.valueOf(((NotifKind) t2).ordinal()));
        }
    }
}
