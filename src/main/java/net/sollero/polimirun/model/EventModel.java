/*
 * Immutable value for one event row: the constructor fixes the id, name, subtitle and badge, and
 * the getters only read them back, so a changed event needs a new instance.
 */
package net.sollero.polimirun.model;

/**
 * One row of the event list.
 */
public class EventModel {
    private final int id;
    private final String name;
    private final String subtitle;
    private final int iconBadge;

    public EventModel(int id, String name, String subtitle, int iconBadge) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.iconBadge = iconBadge;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconBadge() {
        return iconBadge;
    }
}
