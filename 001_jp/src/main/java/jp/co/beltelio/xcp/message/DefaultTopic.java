/*
 * A topic is known by its name: equal names give equal topics and equal hash codes, so separate
 * instances route alike.
 */
package jp.co.beltelio.xcp.message;

/**
 * A topic known by its name.
 */
public class DefaultTopic implements Topic {

    private final String name;

    public DefaultTopic(final String name) {
        this.name = name;
    }

    public boolean equals(final Object o) {
        return o instanceof DefaultTopic && name.equals(((DefaultTopic) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
