package unnamed;

import java.util.Date;

/**
 * The user's account and profile (Aplicacion.multitrackSettings), stored under the multitrack_*
 * keys by Aplicacion.loadMultitrack/saveMultitrack.
 */
public class MultitrackSettings {

    /** Login e-mail. */
    public String user;
    public String password;
    public String nick;
    /** Avatar URL or path. */
    public String url;
    public Date birthDate;
    public boolean male;
    /** Body weight (kg) and height (m). */
    public float weight;
    public float height;
    /** Activity type; its code is its MET value (8, 10, 12...). */
    public int activity;
    /** The user's club (news source and logo), null when none. */
    public ClubDirectory.Club club;
    public boolean userOk;
    /** Registration time, ms. */
    public long registrationMillis;
    /** Purchase time of the yearly subscription, ms (0 = none); it runs 365 days from then. */
    public long subscriptionMillis;

    public MultitrackSettings(String user, String password, String nick, String url, Date birthDate,
                              boolean male, float weight, float height, int activity,
                              ClubDirectory.Club club, boolean userOk, long registrationMillis,
                              long subscriptionMillis) {
        this.user = user;
        this.password = password;
        this.nick = nick;
        this.url = url;
        this.birthDate = birthDate != null ? birthDate : new Date(0);
        this.male = male;
        this.weight = weight;
        this.height = height;
        this.activity = activity;
        this.club = club;
        this.userOk = userOk;
        this.registrationMillis = registrationMillis;
        this.subscriptionMillis = subscriptionMillis;
    }
}
