/*
 * Keeps the robot the player is using in a lazily created singleton, so different screens share
 * one DigiloomRobot; it stays null until setPlayerDigiloom is called.
 */
package com.cyvetro.digiloom.utils;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;

public class DigiloomPlayer {
    private static DigiloomPlayer instance = null;
    private DigiloomRobot playerDigiloom = null;

    public static DigiloomPlayer getInstance() {
        if (instance == null) {
            instance = new DigiloomPlayer();
        }
        return instance;
    }

    public void setPlayerDigiloom(DigiloomRobot digiloom) {
        playerDigiloom = digiloom;
    }

    public DigiloomRobot getPlayerDigiloom() {
        return playerDigiloom;
    }
}
