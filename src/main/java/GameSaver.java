import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class GameSaver
{
    GameCanvas game;
    final int SAVE_BUFFER_SIZE = 10240;
    byte[] buffer = new byte[SAVE_BUFFER_SIZE];
    int offset;
    byte saveVersion;

    public GameSaver(GameCanvas canvas)
    {
        game = canvas;
    }

    // values are stored little-endian
    void writeInt(int value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 2] = (byte)((value & 0xFF0000) >> 16);
        buffer[offset + 3] = (byte)((value & 0xFF000000) >> 24);
    }

    /**
     * The result is ORed into value, so callers pass 0 as the seed; any other seed leaks its bits
     * into the result.
     */
    int readInt(int value, byte[] buffer, int offset)
    {
        value = value | ((buffer[offset] & 0xFF));
        value = value | ((buffer[offset + 1] & 0xFF) << 8);
        value = value | ((buffer[offset + 2] & 0xFF) << 16);
        value = value | ((buffer[offset + 3] & 0xFF) << 24);
        return value;
    }

    void writeShort(short value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 2] = (byte)((value & 0xFF0000) >> 16);
    }

    /**
     * This reads the same three bytes that writeShort writes, so both sides of the format must
     * keep the same width.
     */
    short readShort(short value, byte[] buffer, int offset)
    {
        value = (short)(value | ((buffer[offset] & 0xFF)));
        value = (short)(value | ((buffer[offset + 1] & 0xFF) << 8));
        value = (short)(value | ((buffer[offset + 2] & 0xFF) << 16));
        return value;
    }

    void writeByte(byte value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
    }

    /**
     * This reads two bytes, matching writeByte, so a stored byte takes two slots.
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
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);
            stream.write(data, 0, size);
            byte[] bytes = out.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            // Record ID 1 is the first record an RMS store hands out, so the store always holds
            // exactly one record and every save overwrites it.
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
            // A single record fits here only if it is at most SAVE_BUFFER_SIZE bytes.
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
            // Passing true creates the store when it is missing, so this check never fails just
            // because no store exists yet.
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
                // The store deleted here is always "game.ns", whatever name was passed in.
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
        // These two fields are cleared before saveConfig, so the config record written next stores
        // them as zero.
        game.pendingKey = 0;
        game.waitCount = 0;
        saveConfig();
    }

    void saveConfig()
    {
        final int CONFIG_BUFFER_SIZE = 12;
        byte[] gameState = new byte[CONFIG_BUFFER_SIZE];
        gameState[0] = (byte)game.progress.minValue;
        gameState[1] = (byte)game.progress.level;
        gameState[2] = (byte)game.progress.count;
        gameState[3] = (byte)game.progress.flag;
        gameState[4] = (byte)game.progress.step;
        gameState[5] = (byte)1;
        gameState[6] = (byte)0;
        gameState[7] = (byte)game.progress.offset;
        gameState[8] = (byte)1;
        gameState[9] = (byte)game.pendingKey;
        gameState[10] = (byte)game.waitCount;
        gameState[11] = (byte)saveVersion;
        // saveConfig and saveGame write to separate stores, so the settings survive when resetGame
        // deletes "game.ns".
        saveRecord(gameState, "config.ns", 12);
    }

    boolean loadConfig()
    {
        byte[] state = loadRecord("config.ns");
        if (state != null)
        {
            game.progress.minValue = state[0];
            game.progress.level = state[1];
            game.progress.count = state[2];
            game.progress.flag = state[3];
            game.progress.step = state[4];
            game.progress.offset = state[7];
            game.pendingKey = state[9];
            game.waitCount = state[10];
            saveVersion = state[11];
            // A higher speed gives a shorter delay: speed 0 gives 90, speed 1 gives 60 and speed 2
            // gives 30.
            game.setDelay(30 + (2 - game.progress.count) * 30);
            // For example, volume level 3 gives a music volume of 60.
            game.mapData.setVolume(game.progress.minValue * 20);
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
        // When the state is 10, the previous state is stored instead, so a load never resumes
        // directly into state 10.
        if (game.getState() == 10)
        {
            writeShort((short)game.getPrevState(), gameState, 0);
        }
        else
        {
            writeShort((short)game.getState(), gameState, 0);
        }
        gameState[2] = (byte)game.heroView.getStage();
        gameState[3] = (byte)game.saveView.currentNode;
        gameState[50] = GraphicsUtil.boolToByte(game.saveView.isBridgeDone(0));
        gameState[51] = GraphicsUtil.boolToByte(game.saveView.isBridgeDone(1));
        gameState[55] = GraphicsUtil.boolToByte(game.saveView.flags[0]);
        gameState[56] = GraphicsUtil.boolToByte(game.saveView.flags[1]);
        gameState[57] = GraphicsUtil.boolToByte(game.saveView.flags[2]);
        gameState[58] = GraphicsUtil.boolToByte(game.saveView.confirmed);
        // helpView is a 12 by 10 grid stored row by row at bytes 100 to 219.
        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                gameState[100 + i * 10 + j] = (byte)game.helpView.getLevelRow(i)[j];
            }
        }
        writeInt(game.chatView.getBudget(), gameState, 3100);
        writeShort((short)game.heroView.getPhase(), gameState, 3104);
        writeInt(game.heroView.getMapOffset().posX, gameState, 3106);
        writeInt(game.heroView.getMapOffset().posY, gameState, 3110);
        writeInt(game.heroView.getPlayerPos().posX, gameState, 3114);
        writeInt(game.heroView.getPlayerPos().posY, gameState, 3118);
        gameState[3122] = GraphicsUtil.boolToByte(game.heroView.isActive());
        writeInt(game.chatView.getResources(), gameState, 3123);
        // Each chat entry takes a 100-byte slot starting at 3200. Within a slot, byte 0 is type,
        // bytes 1 to 4 are x, bytes 5 to 8 are y, byte 9 is frame, byte 10 is direction and bytes
        // 11 to 14 are value. Bytes 15 to 54 hold ten path X ints, bytes 55 to 94 hold ten path Y
        // ints, byte 95 is active and byte 96 is visible. The inventory block starts at 4300, so
        // at most 11 chat entries fit before they collide with it.
        for (int i = 0; i < game.chatView.getUnitCount(); i++)
        {
            gameState[3200 + i * 100] = (byte)game.chatView.getUnit(i).caseIndex;
            writeInt(game.chatView.getUnit(i).buffer.posX, gameState, 3201 + i * 100);
            writeInt(game.chatView.getUnit(i).buffer.posY, gameState, 3205 + i * 100);
            gameState[3209 + i * 100] = (byte)game.chatView.getUnit(i).maxWidth;
            gameState[3210 + i * 100] = (byte)game.chatView.getUnit(i).lineCount;
            writeInt(game.chatView.getUnit(i).lineSpacing, gameState, 3211 + i * 100);
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.chatView.getMaxStat(i, j), gameState, 3215 + j * 4 + i * 100);
            }
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.chatView.getStatValue(i, j), gameState, 3255 + j * 4 + i * 100);
            }
            gameState[3295 + i * 100] = GraphicsUtil.boolToByte(game.chatView.getUnit(i).wrapEnabled);
            gameState[3296 + i * 100] = GraphicsUtil.boolToByte(game.chatView.getUnit(i).visible);
        }
        // Inventory entries use the same 100-byte slot layout from 4300. Entry i ends at 4396 + i
        // * 100, so the selection byte at 9300 limits the list to 50 entries.
        for (int i = 0; i < game.inventoryView.getUnitCount(); i++)
        {
            gameState[4300 + i * 100] = (byte)game.inventoryView.getUnit(i).caseIndex;
            writeInt(game.inventoryView.getUnit(i).buffer.posX, gameState, 4301 + i * 100);
            writeInt(game.inventoryView.getUnit(i).buffer.posY, gameState, 4305 + i * 100);
            gameState[4309 + i * 100] = (byte)game.inventoryView.getUnit(i).maxWidth;
            gameState[4310 + i * 100] = (byte)game.inventoryView.getUnit(i).lineCount;
            writeInt(game.inventoryView.getUnit(i).lineSpacing, gameState, 4311 + i * 100);
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.inventoryView.getUnitBase(i, j), gameState, 4315 + j * 4 + i * 100);
            }
            for (int j = 0; j < 10; j++)
            {
                writeInt(game.inventoryView.getUnitStat(i, j), gameState, 4355 + j * 4 + i * 100);
            }
            gameState[4395 + i * 100] = GraphicsUtil.boolToByte(game.inventoryView.getUnit(i).wrapEnabled);
            gameState[4396 + i * 100] = GraphicsUtil.boolToByte(game.inventoryView.getUnit(i).visible);
        }
        gameState[9300] = (byte)game.inventoryView.getSelected();
        return saveRecord(gameState, "game.ns", SAVE_BUFFER_SIZE);
    }

    boolean loadGame()
    {
        Point p = new Point();
        byte[] gameState = loadRecord("game.ns");
        if (gameState != null)
        {
            // The map ID must be restored first, because the size adjustment below depends on it.
            game.heroView.setStage(gameState[2]);
            game.saveView.setCurrentNode(gameState[3]);
            game.saveView.setBridgeDone(0, GraphicsUtil.intToBool(gameState[50]));
            game.saveView.setBridgeDone(1, GraphicsUtil.intToBool(gameState[51]));
            game.saveView.setFlag(0, GraphicsUtil.intToBool(gameState[55]));
            game.saveView.setFlag(1, GraphicsUtil.intToBool(gameState[56]));
            game.saveView.setFlag(2, GraphicsUtil.intToBool(gameState[57]));
            game.saveView.confirmed = GraphicsUtil.intToBool(gameState[58]);
            game.helpView.loadLevels(gameState);
            game.chatView.setBudget(readInt(0, gameState, 3100));
            game.heroView.setPhase(readShort((short)0, gameState, 3104));
            game.heroView.setMapOffset(readInt(0, gameState, 3106), readInt(0, gameState, 3110));
            p.posX = readInt(0, gameState, 3114);
            p.posY = readInt(0, gameState, 3118);
            game.heroView.setPlayerPos(p);
            game.heroView.setActive(GraphicsUtil.intToBool(gameState[3122]));
            game.chatView.setResources(readInt(0, gameState, 3123));
            game.menuView.loadStage();
            // The list sizes come from menuView and the map ID, not from the record, so these
            // calls must run before the chat and inventory entries are loaded.
            game.chatView.setUnitCount(game.menuView.getRequiredCount());
            game.inventoryView.resetUnits();
            // some maps move one or two entries from the inventory list to the chat list
            if (game.heroView.getStage() == 4 || game.heroView.getStage() == 5 ||
                game.heroView.getStage() == 10 || game.heroView.getStage() == 13)
            {
                game.chatView.setUnitCount(game.chatView.getUnitCount() + 1);
                game.inventoryView.setUnitCount(game.inventoryView.getUnitCount() - 1);
            }
            else if (game.heroView.getStage() == 8 ||
                game.heroView.getStage() == 16 ||
                game.heroView.getStage() == 17)
            {
                game.chatView.setUnitCount(game.chatView.getUnitCount() + 2);
                game.inventoryView.setUnitCount(game.inventoryView.getUnitCount() - 2);
            }
            game.chatView.loadFromBytes(gameState);
            game.inventoryView.loadSavedUnits(gameState);
            game.inventoryView.setSelected(gameState[9300]);
            // The state is restored last, after every view holds its loaded data.
            game.setState(readShort((short)0, gameState, 0));
            return true;
        }
        else
        {
            return false;
        }
    }
}
