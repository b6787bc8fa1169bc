package de.raltadex.datenspuren.models;

/**
 * A questionnaire that is due at its appointment; content is the link to it, completed 0 or 1
 */
public class Questionnaire {
    private long id;
    private long appointment;
    private String content;
    private int completed;

    public Questionnaire(long id, long appointment, String content, int completed) {
        this.id = id;
        this.appointment = appointment;
        this.content = content;
        this.completed = completed;
    }

    public long getId() {
        return id;
    }

    public long getAppointment() {
        return appointment;
    }

    public String getContent() {
        return content;
    }

    public int getCompleted() {
        return completed;
    }
}
