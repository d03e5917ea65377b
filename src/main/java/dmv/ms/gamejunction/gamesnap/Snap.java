package dmv.ms.gamejunction.gamesnap;

import java.util.List;

/**
 * One row of the home list: its games, shown side by side.
 */
public class Snap {

    private int id;
    private List<App> apps;

    public Snap(int id, List<App> apps) {
        this.id = id;
        this.apps = apps;
    }

    /**
     * The list passed to the constructor is returned as is, not copied.
     */
    public List<App> getApps() {
        return apps;
    }
}
