/*
 * Plain data holder for one workshop session, filled field by field through setters. Only setDate
 * reshapes its input, turning the leading year-month-day of a server timestamp into
 * day-month-year. The nested Status enum maps server integers to states by position.
 */
package pe.com.talrolor.app.entities;

/**
 * One session of a workshop. Date is kept as dd-MM-yyyy, the form Str.getShortDate parses.
 */
public class WorkshopSession {

    /**
     * Same order as the server's status indexes.
     */
    public enum Status {
        /**
         * Position is the mapping used by get: 0 is INACTIVE, 1 ACTIVE, 2 NO_DISPONIBLE.
         * Reordering or inserting constants shifts every server index.
         */
        INACTIVE, ACTIVE, NO_DISPONIBLE;

        public static Status get(int index) {
            // An out-of-range index such as -1 or 3 gives null instead of throwing, so callers
            // must handle a null status.
            return index >= 0 && index < values().length ? values()[index] : null;
        }
    }

    private int id;
    private WorkshopPresenter presenter;
    private String local;
    private String date;
    private String start;
    private String end;
    private int capacity;
    private float price;
    private Status status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public WorkshopPresenter getPresenter() {
        return presenter;
    }

    public void setPresenter(WorkshopPresenter presenter) {
        this.presenter = presenter;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getDate() {
        return date;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Takes the date string of a server DateTime, "yyyy-MM-dd HH:mm:ss.uuuuuu", and keeps it as
     * dd-MM-yyyy.
     */
    public void setDate(String date) {
        // The first ten characters are split on '-' into year, month and day and joined back in
        // reverse order. Input shorter than ten characters throws StringIndexOutOfBoundsException,
        // and a prefix with fewer than two dashes throws ArrayIndexOutOfBoundsException.
        String[] ymd = date.substring(0, 10).split("-");
        this.date = ymd[2] + "-" + ymd[1] + "-" + ymd[0];
    }
}
