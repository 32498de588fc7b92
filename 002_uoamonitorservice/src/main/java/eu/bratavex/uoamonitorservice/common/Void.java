package eu.bratavex.uoamonitorservice.common;

/**
 * The parent type of entities that have no parent, and the base of every entity.
 */
public class Void {

    /**
     * The class has no state, so one shared instance serves.
     */
    private static final Void instance = new Void();

    public static Void getInstance() {
        return instance;
    }
}
