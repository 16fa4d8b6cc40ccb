package net.vallara.autopilot.core.userproperty;

public interface UserPropertyReader {

    /**
     * check if the current user is a new initial user
     *
     * @return true if the user is a new initial user
     */
    boolean isNewInitialUser(boolean forObject);

    /**
     * get the version of the app on which the user is installed
     *
     */
    String getInstallAppVersion();

    /**
     * get user account id
     *
     */
    String getAccountId();

    /**
     * get custom user properties
     *
     */
    CustomUserProperty getCustomUserProperty();

    /**
     * get user property version
     *
     */
    int getUserPropertyVersion();

}
