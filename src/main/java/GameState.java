import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The state of the game: the race in progress, each mode's saved race and open tracks,
// the best times, and the downloaded car and track, kept in the record store.
public final class GameState {

    // the race in progress; index 0 is the player, 1 to 3 the opponents
    int[] carX = new int[4];
    int[] carY = new int[4];
    int[] carDir = new int[4];
    int[] laps = new int[4];
    int[] positions = new int[4];
    int[] finishTicks = new int[4];     // ticks since the car drove its laps; the clock stops at the first
    boolean[] finished = new boolean[4];
    boolean[] sawStart = new boolean[4];
    boolean[] sawFinish = new boolean[4];
    boolean[] lapArmed = new boolean[4];
    boolean[] active = new boolean[4];
    byte[] timeParts = new byte[3];     // minutes, seconds, hundredths
    int playerOffsetX;
    int playerOffsetY;
    int scrollX;
    int scrollY;
    int speedBar;
    int level = 1;
    int playerCar;
    int raceLength = 1;
    String playerName = "";
    boolean raceMode;                   // false: Time Achiever, true: Quick Race
    boolean started;
    boolean paused;
    boolean pendingLoad;                // keep the positions when the level is loaded again
    int roadTileA;
    int roadTileB;
    int roadTileC;
    int finishTileA;
    int finishTileB;
    int finishTileC;

    // the start count down
    int glyphSize = 1;
    int glyphRow;
    int glyphCol;
    boolean stageOneDone;
    boolean stageTwoDone;

    // best times: Time Achiever track N at N-1, Quick Race at level-1+5*laps
    byte[][][] records = new byte[25][1][3];
    String[] bestNames = new String[25];

    // open tracks of Time Achiever and of Quick Race
    int unlockedTracks = 1;
    int secondaryUnlockedTracks = 1;

    boolean secondaryMode;              // the menus show Quick Race
    boolean hasSavedGame;               // the shown mode has a paused race
    byte[][] savedRaces = new byte[2][];

    boolean soundOff;
    boolean quitting;

    // the downloaded track and car: the response header and the data
    String trackHeader;
    String trackData;
    String carHeader;
    String carData;

    RecordStore[] stores = new RecordStore[2];
    boolean[] nothingDownloaded = new boolean[2]; // the store was read and holds no package yet
    boolean storeFailed;
    int storeStatus;                    // 5: nothing downloaded yet

    /**
     * Sets every best time to 99:59:89 with the name "-", then lays the record store over it. A
     * missing store is created empty, and an empty store leaves the defaults.
     */
    public final void init() {
        for (int i = 0; i < 25; i++) {
            records[i][0][0] = 99;
            records[i][0][1] = 59;
            records[i][0][2] = 89;
            bestNames[i] = "-";
        }
        try {
            // The store holds one record: two unlock counts, 25 times of three bytes each with a
            // UTF name, then for each mode an int length and that many bytes.
            RecordStore store = RecordStore.openRecordStore("SizzlingCars", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                unlockedTracks = in.readInt();
                secondaryUnlockedTracks = in.readInt();
                for (int i = 0; i < 25; i++) {
                    // Reads exactly three bytes into the existing array. A record cut short throws
                    // EOFException, and what was read before it stays.
                    in.readFully(records[i][0]);
                    bestNames[i] = in.readUTF();
                }
                for (int i = 0; i < 2; i++) {
                    int length = in.readInt();
                    // A length of -1, written by saveGame for a mode with no paused race, leaves
                    // savedRaces[i] null.
                    if (length >= 0) {
                        savedRaces[i] = new byte[length];
                        in.readFully(savedRaces[i]);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the layout init reads, in the same order, so the two must change together. Paused
     * races reach the store only from here.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedTracks);
            out.writeInt(secondaryUnlockedTracks);
            for (int i = 0; i < 25; i++) {
                out.write(records[i][0]);
                out.writeUTF(bestNames[i]);
            }
            for (int i = 0; i < 2; i++) {
                if (savedRaces[i] == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(savedRaces[i].length);
                    out.write(savedRaces[i]);
                }
            }
            writeRecord("SizzlingCars", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the one record of the named store, written over or added; the store is closed also when the write fails
    static void writeRecord(String name, byte[] record) throws RecordStoreException {
        // Only record 1 is used: the first record added to a store gets ID 1, and later writes
        // replace it.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
        } finally {
            store.closeRecordStore();
        }
    }

    // the menus show Time Achiever (false) or Quick Race (true): take up that mode's paused race
    public final void setQuickRace(boolean quickRace) {
        secondaryMode = quickRace;
        // Index 0 is Time Achiever, 1 is Quick Race.
        byte[] race = savedRaces[quickRace ? 1 : 0];
        hasSavedGame = race != null;
        if (hasSavedGame) {
            try {
                // The fields come in the order storeRace writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(race));
                raceMode = in.readBoolean();
                level = in.readInt();
                playerCar = in.readInt();
                raceLength = in.readInt();
                playerName = in.readUTF();
                for (int i = 0; i < 4; i++) {
                    carX[i] = in.readInt();
                    carY[i] = in.readInt();
                    carDir[i] = in.readInt();
                    laps[i] = in.readInt();
                    positions[i] = in.readInt();
                    finishTicks[i] = in.readInt();
                    finished[i] = in.readBoolean();
                    sawStart[i] = in.readBoolean();
                    sawFinish[i] = in.readBoolean();
                    lapArmed[i] = in.readBoolean();
                }
                in.readFully(timeParts);
                playerOffsetX = in.readInt();
                playerOffsetY = in.readInt();
                scrollX = in.readInt();
                scrollY = in.readInt();
                speedBar = in.readInt();
                roadTileA = in.readInt();
                roadTileB = in.readInt();
                roadTileC = in.readInt();
                finishTileA = in.readInt();
                finishTileB = in.readInt();
                finishTileC = in.readInt();
                // Set last, so the level is loaded at the saved positions only when every field
                // was read.
                pendingLoad = true;
            } catch (IOException e) {
                // A race cut short leaves the fields read so far changed, hasSavedGame true and
                // pendingLoad as it was.
                e.printStackTrace();
            }
        }
    }

    // the race in progress becomes the paused race of its mode
    public final void markRaceSaved() {
        hasSavedGame = true;
    }

    // keep the race in progress as the paused race of that mode, or clear it when there is none
    public final void storeRace(boolean quickRace) {
        // Cleared first, so with no race in progress, or when writing fails, the mode ends with no
        // paused race. The result stays in memory until saveGame.
        savedRaces[quickRace ? 1 : 0] = null;
        if (!hasSavedGame)
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(raceMode);
            out.writeInt(level);
            out.writeInt(playerCar);
            out.writeInt(raceLength);
            out.writeUTF(playerName);
            for (int i = 0; i < 4; i++) {
                out.writeInt(carX[i]);
                out.writeInt(carY[i]);
                out.writeInt(carDir[i]);
                out.writeInt(laps[i]);
                out.writeInt(positions[i]);
                out.writeInt(finishTicks[i]);
                out.writeBoolean(finished[i]);
                out.writeBoolean(sawStart[i]);
                out.writeBoolean(sawFinish[i]);
                out.writeBoolean(lapArmed[i]);
            }
            out.write(timeParts);
            out.writeInt(playerOffsetX);
            out.writeInt(playerOffsetY);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            out.writeInt(speedBar);
            out.writeInt(roadTileA);
            out.writeInt(roadTileB);
            out.writeInt(roadTileC);
            out.writeInt(finishTileA);
            out.writeInt(finishTileB);
            out.writeInt(finishTileC);
            savedRaces[quickRace ? 1 : 0] = bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // opens the store of the downloaded car (true) or track (false) and reads its package
    public final void openStore(boolean car) {
        int index = car ? 1 : 0;
        storeFailed = false;
        try {
            stores[index] = RecordStore.openRecordStore(car ? "car" : "track", true);
            // An empty store has no record 1 and throws InvalidRecordIDException, handled below.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stores[index].getRecord(1)));
            String header = in.readUTF();
            StringBuffer data = new StringBuffer(in.available());
            int ch;
            // Each byte becomes one char from 0 to 255, which undoes savePackage writing the low
            // byte of each char.
            while ((ch = in.read()) != -1)
                data.append((char) ch);
            if (car) {
                carHeader = header;
                carData = data.toString();
            } else {
                trackHeader = header;
                trackData = data.toString();
            }
        } catch (InvalidRecordIDException e) {
            storeFailed = true;
            storeStatus = 5;
            nothingDownloaded[index] = true;
        } catch (Exception e) {
            // Other failures leave nothingDownloaded as it was, so a later load tries the store
            // again. The old header and data stay.
            storeFailed = true;
            storeStatus = 1;
        }
    }

    public final void closeStore(boolean car) {
        try {
            // A slot never opened throws NullPointerException here, which is ignored like a failed
            // close. The slot is cleared either way.
            stores[car ? 1 : 0].closeRecordStore();
        } catch (Exception e) {
        }
        stores[car ? 1 : 0] = null;
    }

    // keeps a downloaded package in its store, header and data byte for byte
    final void savePackage(boolean car, String header, String data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(header);
            // write(int) keeps only the low 8 bits, so only chars up to 255 come back unchanged
            // from openStore.
            for (int i = 0; i < data.length(); i++)
                out.write(data.charAt(i));
            writeRecord(car ? "car" : "track", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the write failed, so this run uses the package while a later start may
        // find none.
        nothingDownloaded[car ? 1 : 0] = false;
        if (car) {
            carHeader = header;
            carData = data;
        } else {
            trackHeader = header;
            trackData = data;
        }
    }

    public final void saveTrack(String header, String data) {
        savePackage(false, header, data);
    }

    public final void saveCar(String header, String data) {
        savePackage(true, header, data);
    }

    // the downloaded track into trackHeader and trackData, both null when there is none
    public final void loadTrackData() {
        // The store is read at most once per run: skipped when a track is loaded or the store is
        // known to be empty.
        if (trackHeader == null && !nothingDownloaded[0]) {
            openStore(false);
            closeStore(false);
        }
    }

    // the downloaded car into carHeader and carData, both null when there is none
    public final void loadCarData() {
        if (carHeader == null && !nothingDownloaded[1]) {
            openStore(true);
            closeStore(true);
        }
    }
}
