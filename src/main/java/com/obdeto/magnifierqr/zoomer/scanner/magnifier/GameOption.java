package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Options are stored as seven ints, a version int first and then the fields, in a fixed order.
 */
public class GameOption {

    public int cameraMode;
    public int scanMode;
    public int brightness;
    public int contrast;
    public int rotation;
    public int fontSize;

    public GameOption() {
        cameraMode = 0;
        scanMode = 0;
        brightness = 0;
        contrast = 0;
        rotation = 90;
        fontSize = 24;
        reset();
    }

    /**
     * Reads must follow save's order exactly. On failure, fields read before the error keep their
     * new values and the rest keep their old ones.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            // stored format version, not used
            dataInputStream.readInt();
            scanMode = dataInputStream.readInt();
            cameraMode = dataInputStream.readInt();
            rotation = dataInputStream.readInt();
            brightness = dataInputStream.readInt();
            contrast = dataInputStream.readInt();
            fontSize = dataInputStream.readInt();
        } catch (IOException e) {
            Log.d("abcd", "GameOption load exception : " + e.getMessage());
        }
    }

    public void reset() {
        scanMode = 0;
        cameraMode = 0;
        rotation = 90;
        brightness = 0;
        contrast = 0;
        fontSize = 24;
    }

    public void save(DataOutputStream dataOutputStream) {
        try {
            // Format version, read and skipped by load.
            dataOutputStream.writeInt(1);
            dataOutputStream.writeInt(scanMode);
            dataOutputStream.writeInt(cameraMode);
            dataOutputStream.writeInt(rotation);
            dataOutputStream.writeInt(brightness);
            dataOutputStream.writeInt(contrast);
            dataOutputStream.writeInt(fontSize);

        } catch (IOException e) {
            Log.d("abcd", "GameOption save exception : " + e.getMessage());
        }
    }
}
