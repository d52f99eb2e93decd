/*
 * Holds one workshop: title, texts, its list of sessions and the session the user registered for.
 */
package pe.com.talrolor.app.entities;

import java.util.List;

/**
 * SelectedSession is 0 when no session is chosen, otherwise the id of the registered session.
 */
public class Workshop {

    private int id;
    private String title;
    /**
     * Set-only here; no getter exposes the description.
     */
    private String description;
    private String details;
    /**
     * Null until setSessions is called; the getter returns the stored list itself.
     */
    private List<WorkshopSession> sessions;
    /**
     * Compared with session ids, so 0 works as "none" only while no real session has id 0.
     */
    private int selectedSession;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public List<WorkshopSession> getSessions() {
        return sessions;
    }

    public void setSessions(List<WorkshopSession> sessions) {
        this.sessions = sessions;
    }

    public int getSelectedSession() {
        return selectedSession;
    }

    public void setSelectedSession(int selectedSession) {
        this.selectedSession = selectedSession;
    }
}
