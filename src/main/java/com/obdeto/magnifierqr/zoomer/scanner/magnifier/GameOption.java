/*
 * Holds six integer settings with fixed defaults (rotation 90, zoom 24, all others 0) and persists
 * them as a sequence of ints over Data streams. save writes a leading 1 and then the fields in one
 * fixed order, and load skips the first int and reads the fields back in that same order, so
 * adding or moving a field means changing both methods together.
 */
package com.obdeto.magnifierqr.zoomer.scanner.magnifier;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameOption {

    public int exitDialogAnswered;
    public int destroyCount;
    public int torch;
    public int colorEffect;
    public int rotation;
    public int zoom;

    public GameOption() {
        exitDialogAnswered = 0;
        destroyCount = 0;
        torch = 0;
        colorEffect = 0;
        rotation = 90;
        zoom = 24;
        reset();
    }

    /**
     * On an IOException the error is only logged: fields read before the failure keep their new
     * values and the rest keep what they held before the call.
     */
    public void load(DataInputStream dataInputStream) {
        try {
            // stored format version, not used
            dataInputStream.readInt();
            destroyCount = dataInputStream.readInt();
            exitDialogAnswered = dataInputStream.readInt();
            rotation = dataInputStream.readInt();
            torch = dataInputStream.readInt();
            colorEffect = dataInputStream.readInt();
            zoom = dataInputStream.readInt();
        } catch (IOException e) {
            Log.d("abcd", "GameOption load exception : " + e.getMessage());
        }
    }

    public void reset() {
        destroyCount = 0;
        exitDialogAnswered = 0;
        rotation = 90;
        torch = 0;
        colorEffect = 0;
        zoom = 24;
    }

    /**
     * Writes seven big-endian ints, 28 bytes in all, with the constant 1 first.
     */
    public void save(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(1);
            dataOutputStream.writeInt(destroyCount);
            dataOutputStream.writeInt(exitDialogAnswered);
            dataOutputStream.writeInt(rotation);
            dataOutputStream.writeInt(torch);
            dataOutputStream.writeInt(colorEffect);
            dataOutputStream.writeInt(zoom);

        } catch (IOException e) {
            Log.d("abcd", "GameOption save exception : " + e.getMessage());
        }
    }
}
