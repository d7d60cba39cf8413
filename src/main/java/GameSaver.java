/*
 * Saves and restores game settings and progress through MIDP record stores, packing values into
 * byte arrays at fixed offsets. Each store is used as a single record at ID 1: saveRecord writes
 * or overwrites it, and loadRecord copies it into the shared buffer field. Settings go to a
 * 12-byte "config.ns" record. saveGame and loadGame map the map screen, shop, battle and unit
 * state onto a 10240-byte "game.ns" record. loadGame needs a fixed order: it sets and loads the
 * stage, then fixes the unit counts, then reads the unit entries, and sets the game state last.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class GameSaver
{
    /**
     * The canvas whose fields and subsystems are read when saving and written when loading.
     */
    GameCanvas game;
    final int SAVE_BUFFER_SIZE = 10240;
    /**
     * Reused by every loadRecord call, so each load overwrites the previous result; 10240 bytes
     * holds a full game record.
     */
    byte[] buffer = new byte[SAVE_BUFFER_SIZE];
    int offset;
    /**
     * Stored as byte 11 of the config record and restored by loadConfig.
     */
    byte saveVersion;

    public GameSaver(GameCanvas canvas)
    {
        game = canvas;
    }

    // values are stored little-endian
    void writeInt(int value, byte[] buffer, int offset)
    {
        // For example, 0x01020304 is written as 04, 03, 02, 01 at offset to offset + 3.
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 2] = (byte)((value & 0xFF0000) >> 16);
        buffer[offset + 3] = (byte)((value & 0xFF000000) >> 24);
    }

    /**
     * The bytes are ORed into value, and callers pass 0, so the result is just the decoded bytes.
     * Bytes 04, 03, 02, 01 give 0x01020304, and the top byte shifted by 24 restores the sign of
     * negative values.
     */
    int readInt(int value, byte[] buffer, int offset)
    {
        value = value | ((buffer[offset] & 0xFF));
        value = value | ((buffer[offset + 1] & 0xFF) << 8);
        value = value | ((buffer[offset + 2] & 0xFF) << 16);
        value = value | ((buffer[offset + 3] & 0xFF) << 24);
        return value;
    }

    /**
     * Writes three bytes from offset to offset + 2. The short is sign-extended, so the third byte
     * is 0 for non-negative values and 0xFF for negative ones; a later write may overlap it, as at
     * bytes 2 and 3106.
     */
    void writeShort(short value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 2] = (byte)((value & 0xFF0000) >> 16);
    }

    /**
     * The cast to short drops the bits from the third byte, so only offset and offset + 1 count:
     * bytes 0x34 and 0x12 give 0x1234.
     */
    short readShort(short value, byte[] buffer, int offset)
    {
        value = (short)(value | ((buffer[offset] & 0xFF)));
        value = (short)(value | ((buffer[offset + 1] & 0xFF) << 8));
        value = (short)(value | ((buffer[offset + 2] & 0xFF) << 16));
        return value;
    }

    /**
     * Writes two bytes. The second byte is 0 for non-negative values and 0xFF for negative ones,
     * because the byte is sign-extended before masking.
     */
    void writeByte(byte value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
    }

    /**
     * The cast to byte drops the second byte, so the result equals buffer[offset].
     */
    byte readByte(byte value, byte[] buffer, int offset)
    {
        value = (byte)(value | ((buffer[offset] & 0xFF)));
        value = (byte)(value | ((buffer[offset + 1] & 0xFF) << 8));
        return value;
    }

    boolean saveRecord(byte[] data, String name, int size)
    {
        try
        {
            // Copying through the stream yields an array of exactly size bytes, so only that
            // prefix of data is stored.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);
            stream.write(data, 0, size);
            byte[] bytes = out.toByteArray();
            // Passing true creates the store when it is missing.
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            // When a record exists, record 1 is overwritten. Otherwise addRecord creates the first
            // record, which gets ID 1 in a fresh store and is what loadRecord reads.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            else
            {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            stream.close();
            out.close();
            return true;
        }
        catch (Exception er)
        {
            // Failure is reported only through the return value; saveConfig ignores it.
            er.printStackTrace();
            return false;
        }
    }

    /**
     * This returns the shared field buffer, not a copy, so a later load overwrites the array an
     * earlier caller got. It returns null when the store is empty or cannot be read.
     */
    byte[] loadRecord(String name)
    {
        ByteArrayInputStream in = null;
        DataInputStream stream = null;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            GraphicsUtil.fillBytes(buffer, 0, SAVE_BUFFER_SIZE);
            if (recordStore.getNumRecords() <= 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
                return null;
            }

            in = new ByteArrayInputStream(recordStore.getRecord(1));
            stream = new DataInputStream(in);
            // available() is the record length here. A record longer than the buffer makes read
            // throw, and the catch returns null.
            stream.read(buffer, 0, stream.available());
            stream.close();
            stream = null;
            in.close();
            in = null;
            recordStore.closeRecordStore();
            recordStore = null;
            return buffer;
        }
        catch (Exception er)
        {
            return null;
        }
    }

    boolean hasRecords(String name)
    {
        try
        {
            RecordStore recordStore = null;
            // Opening with true creates a missing store, so a missing store counts as empty.
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            }
            else
            {
                recordStore.closeRecordStore();
                // When the opened store is empty, the "game.ns" store is deleted whatever name was
                // passed.
                RecordStore.deleteRecordStore("game.ns");
                recordStore = null;
                return false;
            }
        }
        catch (Exception er)
        {
            er.printStackTrace();
            return false;
        }
    }

    void resetGame()
    {
        try
        {
            if (hasRecords("game.ns"))
            {
                RecordStore.deleteRecordStore("game.ns");
            }
        }
        catch (Exception er)
        {
            er.printStackTrace();
        }
        // These are cleared before saveConfig so the stored bytes 9 and 10 become zero.
        game.pendingKey = 0;
        game.waitCount = 0;
        saveConfig();
    }

    void saveConfig()
    {
        final int CONFIG_BUFFER_SIZE = 12;
        byte[] gameState = new byte[CONFIG_BUFFER_SIZE];
        // Each value is narrowed to a byte, so values outside -128 to 127 wrap. Bytes 5, 6 and 8
        // hold constants that loadConfig does not read.
        gameState[0] = (byte)game.progress.volume;
        gameState[1] = (byte)game.progress.animation;
        gameState[2] = (byte)game.progress.speed;
        gameState[3] = (byte)game.progress.flag;
        gameState[4] = (byte)game.progress.step;
        gameState[5] = 1;
        gameState[6] = 0;
        gameState[7] = (byte)game.progress.offset;
        gameState[8] = 1;
        gameState[9] = (byte)game.pendingKey;
        gameState[10] = (byte)game.waitCount;
        gameState[11] = saveVersion;
        saveRecord(gameState, "config.ns", 12);
    }

    boolean loadConfig()
    {
        byte[] state = loadRecord("config.ns");
        if (state != null)
        {
            game.progress.volume = state[0];
            game.progress.animation = state[1];
            game.progress.speed = state[2];
            game.progress.flag = state[3];
            game.progress.step = state[4];
            game.progress.offset = state[7];
            game.pendingKey = state[9];
            game.waitCount = state[10];
            saveVersion = state[11];
            // Speed 0 gives a delay of 90, speed 1 gives 60 and speed 2 gives 30.
            game.setDelay(30 + (2 - game.progress.speed) * 30);
            // For example, volume level 3 gives a music volume of 60.
            game.midiPlayer.setVolume(game.progress.volume * 20);
            return true;
        }
        else
        {
            return false;
        }
    }

    boolean saveGame()
    {
        byte[] gameState = new byte[SAVE_BUFFER_SIZE];
        saveConfig();
        // In state 10 the previous state is stored instead, so a loaded game resumes in the state
        // that was active before state 10.
        if (game.getState() == 10)
        {
            // writeShort fills bytes 0 to 2. Byte 2 is then overwritten by the stage, and
            // readShort at 0 ignores it.
            writeShort((short)game.getPrevState(), gameState, 0);
        }
        else
        {
            writeShort((short)game.getState(), gameState, 0);
        }
        gameState[2] = (byte)game.stageMap.getStage();
        gameState[3] = (byte)game.mechMapScreen.currentNode;
        // Bytes 52 to 54 are left zero.
        gameState[50] = GraphicsUtil.boolToByte(game.mechMapScreen.isBridgeDone(0));
        gameState[51] = GraphicsUtil.boolToByte(game.mechMapScreen.isBridgeDone(1));
        gameState[55] = GraphicsUtil.boolToByte(game.mechMapScreen.flags[0]);
        gameState[56] = GraphicsUtil.boolToByte(game.mechMapScreen.flags[1]);
        gameState[57] = GraphicsUtil.boolToByte(game.mechMapScreen.flags[2]);
        gameState[58] = GraphicsUtil.boolToByte(game.mechMapScreen.confirmed);
        // shopPanel is a 12 by 10 grid stored row by row at bytes 100 to 219.
        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                gameState[100 + i * 10 + j] = (byte)game.shopPanel.getLevelRow(i)[j];
            }
        }
        // Battle and map values fill bytes 3100 to 3126, below the first unit slot at 3200.
        writeInt(game.battleController.getBudget(), gameState, 3100);
        // The third byte written here, at 3106, is overwritten by the map offset that follows.
        writeShort((short)game.stageMap.getPhase(), gameState, 3104);
        writeInt(game.stageMap.getMapOffset().posX, gameState, 3106);
        writeInt(game.stageMap.getMapOffset().posY, gameState, 3110);
        writeInt(game.stageMap.getCursor().posX, gameState, 3114);
        writeInt(game.stageMap.getCursor().posY, gameState, 3118);
        gameState[3122] = GraphicsUtil.boolToByte(game.stageMap.isActive());
        writeInt(game.battleController.getResources(), gameState, 3123);
        // Each player entry takes a 100-byte slot starting at 3200. Within a slot, byte 0 is type,
        // bytes 1 to 4 are x, bytes 5 to 8 are y, byte 9 is animTick, byte 10 is facing and bytes
        // 11 to 14 are action. Bytes 15 to 54 hold the ten max stats, bytes 55 to 94 the ten
        // current stats, byte 95 is moved and byte 96 is done. The enemy block starts at 4300, so
        // at most 11 player entries fit before they collide with it.
        for (int i = 0; i < game.battleController.getUnitCount(); i++)
        {
            // For example, entry 2 uses bytes 3400 to 3499, with its type at 3400 and x at 3401.
            gameState[3200 + i * 100] = (byte)game.battleController.getUnit(i).type;
            writeInt(game.battleController.getUnit(i).cell.posX, gameState, 3201 + i * 100);
            writeInt(game.battleController.getUnit(i).cell.posY, gameState, 3205 + i * 100);
            gameState[3209 + i * 100] = (byte)game.battleController.getUnit(i).animTick;
            gameState[3210 + i * 100] = (byte)game.battleController.getUnit(i).facing;
            writeInt(game.battleController.getUnit(i).action, gameState, 3211 + i * 100);
            for (int j = 0; j < 10; j++)
            {
                // Max stat j of entry i starts at 3215 + 4j + 100i. For example, i = 1 and j = 3
                // give 3327.
                writeInt(game.battleController.getMaxStat(i, j), gameState, 3215 + j * 4 + i * 100);
            }
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.battleController.getStatValue(i, j), gameState, 3255 + j * 4 + i * 100);
            }
            gameState[3295 + i * 100] = GraphicsUtil.boolToByte(game.battleController.getUnit(i).moved);
            gameState[3296 + i * 100] = GraphicsUtil.boolToByte(game.battleController.getUnit(i).done);
        }
        // Enemy entries use the same 100-byte slot layout from 4300. Entry i ends at 4396 + i
        // * 100, so the selection byte at 9300 limits the list to 50 entries.
        for (int i = 0; i < game.enemySide.getUnitCount(); i++)
        {
            gameState[4300 + i * 100] = (byte)game.enemySide.getUnit(i).type;
            writeInt(game.enemySide.getUnit(i).cell.posX, gameState, 4301 + i * 100);
            writeInt(game.enemySide.getUnit(i).cell.posY, gameState, 4305 + i * 100);
            gameState[4309 + i * 100] = (byte)game.enemySide.getUnit(i).animTick;
            gameState[4310 + i * 100] = (byte)game.enemySide.getUnit(i).facing;
            writeInt(game.enemySide.getUnit(i).action, gameState, 4311 + i * 100);
            for (int j = 0; j < 10; j++)
            {
                // Enemy stats follow the player layout, shifted by 1100: base stat j of entry i
                // starts at 4315 + 4j + 100i.
                writeInt(game.enemySide.getUnitBase(i, j), gameState, 4315 + j * 4 + i * 100);
            }
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.enemySide.getUnitStat(i, j), gameState, 4355 + j * 4 + i * 100);
            }
            gameState[4395 + i * 100] = GraphicsUtil.boolToByte(game.enemySide.getUnit(i).moved);
            gameState[4396 + i * 100] = GraphicsUtil.boolToByte(game.enemySide.getUnit(i).done);
        }
        gameState[9300] = (byte)game.enemySide.getSelected();
        // The whole array is saved, so unused areas are stored as zero bytes.
        return saveRecord(gameState, "game.ns", SAVE_BUFFER_SIZE);
    }

    boolean loadGame()
    {
        // Reused below as the cursor position passed to setCursor.
        Point p = new Point();
        byte[] gameState = loadRecord("game.ns");
        if (gameState != null)
        {
            // The stage goes in first because loadStage and the stage checks below depend on it.
            game.stageMap.setStage(gameState[2]);
            game.mechMapScreen.setCurrentNode(gameState[3]);
            game.mechMapScreen.setBridgeDone(0, GraphicsUtil.intToBool(gameState[50]));
            game.mechMapScreen.setBridgeDone(1, GraphicsUtil.intToBool(gameState[51]));
            game.mechMapScreen.setFlag(0, GraphicsUtil.intToBool(gameState[55]));
            game.mechMapScreen.setFlag(1, GraphicsUtil.intToBool(gameState[56]));
            game.mechMapScreen.setFlag(2, GraphicsUtil.intToBool(gameState[57]));
            game.mechMapScreen.confirmed = GraphicsUtil.intToBool(gameState[58]);
            game.shopPanel.loadLevels(gameState);
            game.battleController.setBudget(readInt(0, gameState, 3100));
            game.stageMap.setPhase(readShort((short)0, gameState, 3104));
            game.stageMap.setMapOffset(readInt(0, gameState, 3106), readInt(0, gameState, 3110));
            p.posX = readInt(0, gameState, 3114);
            p.posY = readInt(0, gameState, 3118);
            game.stageMap.setCursor(p);
            game.stageMap.setActive(GraphicsUtil.intToBool(gameState[3122]));
            game.battleController.setResources(readInt(0, gameState, 3123));
            game.stageScreen.loadStage();
            // The list sizes come from stageScreen and the map ID, not from the record, so these
            // calls must run before the player and enemy entries are loaded.
            game.battleController.setUnitCount(game.stageScreen.getRequiredCount());
            game.enemySide.resetUnits();
            // some maps move one or two entries from the enemy list to the player list
            if (game.stageMap.getStage() == 4 || game.stageMap.getStage() == 5 ||
                game.stageMap.getStage() == 10 || game.stageMap.getStage() == 13)
            {
                // For example, on stage 8 the player count is the required count plus 2, and the
                // enemy count is its value after resetUnits minus 2.
                game.battleController.setUnitCount(game.battleController.getUnitCount() + 1);
                game.enemySide.setUnitCount(game.enemySide.getUnitCount() - 1);
            }
            else if (game.stageMap.getStage() == 8 ||
                game.stageMap.getStage() == 16 ||
                game.stageMap.getStage() == 17)
            {
                game.battleController.setUnitCount(game.battleController.getUnitCount() + 2);
                game.enemySide.setUnitCount(game.enemySide.getUnitCount() - 2);
            }
            // The entries are read only after both counts are fixed, since the counts decide how
            // many slots are read.
            game.battleController.loadFromBytes(gameState);
            game.enemySide.loadSavedUnits(gameState);
            game.enemySide.setSelected(gameState[9300]);
            // The state is restored last, after every other field has been loaded.
            game.setState(readShort((short)0, gameState, 0));
            return true;
        }
        else
        {
            // With no record, nothing in the game is changed.
            return false;
        }
    }
}
