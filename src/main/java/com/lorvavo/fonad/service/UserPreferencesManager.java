package com.lorvavo.fonad.service;

/**
 * What has to be done with the user's details on the server.
 */
public class UserPreferencesManager {

    public enum Action {
        DO_NOTHING, REGISTER, UPDATE
    }
}
