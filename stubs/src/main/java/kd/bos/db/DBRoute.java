// Stand-in for the absent platform: names a database route; every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
