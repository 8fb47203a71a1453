package com.torbedor.iReader.sign;

/**
 * State of one new-user task from the server: status 0 not done, 1 gift can be drawn, 2 drawn;
 * the progress and where the gift is fetched.
 */
public class ShelfNewUserTaskStateModel {

    public int status;
    public int progress;
    public String fetchUrl;
}
