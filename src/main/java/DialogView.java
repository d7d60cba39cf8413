import javax.microedition.lcdui.Image;

/**
 * Draws a dialog box a line at a time. It finds the speaker name and face digit in the current
 * line of game.loadedText and scrolls the stage map to that speaker.
 */
public class DialogView
{

    GameCanvas game;
    public int baseX;
    Image images[] = new Image[11];
    /**
     * A name's index becomes kind. Lookup returns the first match, so a repeated name always maps
     * to its earliest index.
     */
    String unitNames[] = {
        "\u5948\u7279", "\u6D77\u56E0\u522B\u514B", "\u739B\u4E3D\u5A1C", "\u96F7\u5207", "\u7C73\u5229\u5B89", "\u8D1D\u4F26", "\u65AF\u6CF0\u56E0", "\u65AF\u76AE\u5C14\u65AF", "\u5361\u7279", "\u514B\u91CC\u65AF", 
        "\u96F7\u5207", "\u5E15\u52AA\u5947", "\u98DE\u884C\u5175", "\u81EA\u7206\u5175", "\u58EB\u5175", "\u5E15\u5C14\u5361\u65AF", "\u5C06\u519B", "\u5C06\u6821", "\u4FA6\u67E5\u5175", "\u827E\u62C9\u8036", 
        "\u98DE\u884C\u5175", "\u5C06\u519B", "\u8C0B\u9677\u5175", "\u58EB\u5175", "\u5361\u62C9\u6EE8", "\u673A\u7532\u5175", "\u5C06\u6821", "\u98DE\u884C\u5175", "\u4FA6\u67E5\u5175", "\u8C0B\u9677\u5175", 
        "\u963F\u5C14\u6CF0\u56E0", "\u5FB7\u62C9\u6301", "\u673A\u7532\u5175", "\u79D1\u514B\u83B1\u56E0", "\u58EB\u5175"
    };
    int lineIndex;
    int currentLine;
    int lineCount;
    int typeProgress;
    int typeLength;
    String speakerName;
    int nameOffset;
    int tick;
    int blinkPhase;
    int faceIndex;
    int kind;
    String lineText;

    public DialogView(GameCanvas gamecanvas)
    {
        game = gamecanvas;
        // This is the width given to the text renderer for wrapping, 7 px narrower than the view.
        baseX = game.getViewSize().posX - 7;
        tick = 0;
    }

    int getCurrentLine()
    {
        return currentLine;
    }

    String getUnitName(int type)
    {
        return unitNames[type];
    }

    void showMessage(int messageId)
    {
        if(messageId == 0 || messageId == 1)
        {
            // Builds "talk" + (stage - 1) + "_" + i. For example, stage 3 with i = 1 gives
            // "talk2_1".
            game.resourceName = "talk" + (game.stageMap.getStage() - 1) + "_" + messageId;
        } else
        if(messageId == 2)
        {
            if(game.stageMap.getStage() == 1)
                game.resourceName = "talk200_0";
            else
                game.resourceName = "talk100_0";
        } else
        if(messageId == 3)
        {
            System.out.println("pCanvas.g_tuto.GetTutoState()==" + game.stepController.getStep());
            // Tutorial texts are numbered from 1, so state 0 loads "tuto1".
            game.resourceName = "tuto" + (game.stepController.getStep() + 1);
        }
        game.loadedText = game.textRenderer.loadText(game.resourceName);
        currentLine = 0;
        lineCount = 0;
        typeProgress = 0;
        typeLength = 0;
        faceIndex = 0;
        // countLines must run first. The paging in handleKey compares currentLine against
        // lineCount.
        countLines();
        parseLine();
        extractLine();
        if(kind <= 11)
        {
            for(int j = 0; j < game.battleController.getUnitCount(); j++)
                if(kind == game.battleController.getUnit(j).type)
                {
                    game.stageMap.setCursor(game.battleController.getUnit(j).cell);
                    // Centers the view on the target's 20 px cell. For example, x = 3 with a width
                    // of 240 gives -60 + 120 = 60.
                    game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                    return;
                }

        } else
        if(kind >= 12 && kind <= 16)
        {
            int k = 0;
            for(; k < game.enemySide.getUnitCount(); k++)
                if(kind == game.enemySide.getUnit(k).type)
                {
                    game.stageMap.setCursor(game.enemySide.getUnit(k).cell);
                    game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                    return;
                }

        } else
        {
            game.stageMap.setCursor(game.enemySide.getUnit(0).cell);
            game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
        }
    }

    /**
     * Image slots: 0-3 window, 4 point, 5-8 e_window (index + 5), 9 e_point, 10 skip.
     */
    void loadImages()
    {
        for(int i = 0; i < 4; i++)
        {
            if(i > 10)
                game.resourceName = "story/window_" + i;
            else
                game.resourceName = "story/window_0" + i;
            images[i] = GraphicsUtil.loadImage(game.resourceName);
            if(i > 10)
                game.resourceName = "story/e_window_" + i;
            else
                game.resourceName = "story/e_window_0" + i;
            images[i + 5] = GraphicsUtil.loadImage(game.resourceName);
        }

        images[4] = GraphicsUtil.loadImage("story/point");
        images[9] = GraphicsUtil.loadImage("story/e_point");
        images[10] = GraphicsUtil.loadImage("opening/skip");
    }

    void clearImages()
    {
        for(int i = 0; i < 11; i++)
            images[i] = null;

    }

    void drawDialog()
    {
        // Kinds above 11, except 100, use the e_ window set (slots 5-8) with the text and cursor
        // moved. All other kinds use slots 0-3.
        if(kind > 11 && kind != 100)
        {
            GraphicsUtil.drawImage(0, game.getViewSize().posY, images[8], 70, 1, Constants.ANCHOR_BOTTOM_LEFT);
            GraphicsUtil.drawImage(game.getViewSize().posX - 10, game.getViewSize().posY, images[7], 70, 1, Constants.ANCHOR_BOTTOM_RIGHT);
            GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY, images[6], 70, 1, Constants.ANCHOR_BOTTOM_RIGHT);
            // Tiles the middle strip one pixel at a time to fill the width left between the end
            // pieces, which is width - 140 + 1 columns.
            for(int i = 0; i < game.getViewSize().posX - 140 + 1; i++)
                GraphicsUtil.drawImage(17 + i, game.getViewSize().posY, images[5], 70, 1, Constants.ANCHOR_BOTTOM_LEFT);

            game.textRenderer.drawWrappedTextChecked(game.getViewSize().posX - 77 + 9, game.getViewSize().posY - 48, speakerName, 20, baseX, 0, 1, Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, false, 0, 0, 0, 0);
        } else
        {
            GraphicsUtil.drawImage(0, game.getViewSize().posY, images[1], 70, 1, Constants.ANCHOR_BOTTOM_LEFT);
            GraphicsUtil.drawImage(10, game.getViewSize().posY, images[2], 70, 1, Constants.ANCHOR_BOTTOM_LEFT);
            GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY, images[3], 70, 1, Constants.ANCHOR_BOTTOM_RIGHT);
            for(int j = 0; j < game.getViewSize().posX - 140 + 1; j++)
                GraphicsUtil.drawImage(123 + j, game.getViewSize().posY, images[0], 70, 1, Constants.ANCHOR_BOTTOM_LEFT);

            game.textRenderer.drawWrappedTextChecked(66, game.getViewSize().posY - 48, speakerName, 20, baseX, 0, 1, Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, false, 0, 0, 0, 0);
        }
        // typeProgress limits how much of lineText is revealed, which gives the typing effect.
        game.textRenderer.drawWrappedTextChecked(5, game.getViewSize().posY - 26, lineText, 20, baseX, typeProgress, 1, 0, 255, 255, 255, false, 0, 0, 0, 0);
        if(kind > 11 && kind != 100)
            drawCursor(117, game.getViewSize().posY - 46);
        else
            drawCursor(164, game.getViewSize().posY - 46);
    }

    void drawCursor(int x, int y)
    {
        tick++;
        // The phase flips each frame, so the two marker offsets alternate every draw.
        blinkPhase = (blinkPhase + 1) % 2;
        if(blinkPhase == 0)
        {
            GraphicsUtil.drawImage(x - 16, y - 14, images[9], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
            GraphicsUtil.drawImage(x - 16, y - 17, images[9], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
        } else
        {
            GraphicsUtil.drawImage(x - 16, y - 15, images[9], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
            GraphicsUtil.drawImage(x - 16, y - 12, images[9], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
        }
        GraphicsUtil.drawImage(x, y, images[10], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
    }

    /**
     * For the current line, this takes the text before '(' as the speaker name and the digit after
     * '(' as faceIndex. A '(' in the first column leaves the name null.
     */
    void parseLine()
    {
        if(GameCanvas2.verifyKey3())
            return;
        char chars[] = game.loadedText.toCharArray();
        int scan[] = new int[2];
        scan[0] = 0;
        scan[1] = 0;
        lineIndex = 0;
        nameOffset = 0;
        faceIndex = 0;
        speakerName = null;
        int nameStart = -1;
        do
        {
            // only the current line is searched for the speaker marker
            if(lineIndex == currentLine)
            {
                if(nameStart < 0)
                    nameStart = scan[0];
                // Only the current line is examined, and only its first '(' counts.
                if(chars[scan[0]] == '(')
                {
                    // The character is converted to its digit value, so '3' becomes 3.
                    faceIndex = chars[scan[0] + 1] - 48;
                    nameOffset = scan[1];
                    if(scan[1] > 0)
                        speakerName = game.loadedText.substring(nameStart, scan[0]);
                    else
                        speakerName = null;
                    break;
                }
            }
            scan[0]++;
            scan[1]++;
            // The newline itself is skipped, so each line's column count restarts at 0.
            if(chars[scan[0]] == '\n')
            {
                lineIndex++;
                scan[0]++;
                scan[1] = 0;
                speakerName = null;
            }
            if(chars[scan[0]] == 0)
            {
                speakerName = null;
                break;
            }
        } while(true);
        // kind stays 17 when there is no name or the name is not in unitNames.
        kind = 17;
        if(speakerName != null)
        {
            for(int j = 0; j < 35; j++)
                if(speakerName.compareTo(unitNames[j]) == 0)
                {
                    kind = j;
                    return;
                }

        }
    }

    /**
     * Copies the current line into lineText, skipping nameOffset characters of speaker prefix. It
     * then lays the line out to get typeLength.
     */
    void extractLine()
    {
        int scan[] = new int[2];
        // An extra 0 is appended so the scan can test for the end without running past the array.
        char chars[] = new char[game.loadedText.length() + 1];
        System.arraycopy(game.loadedText.toCharArray(), 0, chars, 0, game.loadedText.length());
        chars[game.loadedText.length()] = 0;
        scan[0] = 0;
        scan[1] = 0;
        lineIndex = 0;
        lineText = null;
        int lineStart = -1;
        // Lengthens the skip by 5 past the name. A 3-character name skips 8 characters; the value
        // is reduced by one again afterwards.
        if(nameOffset != 0)
            nameOffset += 5;
        do
        {
            if(chars[scan[0]] == 0 || chars[scan[0]] == '\n')
            {
                lineIndex++;
                // A newline just before the end does not open another line.
                if(chars[scan[0]] == '\n' && chars[scan[0] + 1] == 0)
                    lineIndex--;
                // Running past currentLine means the line had no text. lineText stays null, and
                // lineCount is updated when the end is reached.
                if(lineIndex > currentLine)
                {
                    lineText = null;
                    if(chars[scan[0]] == 0)
                        lineCount = lineIndex;
                    break;
                }
                scan[0]++;
                scan[1] = 0;
            }
            if(lineIndex == currentLine && lineStart < 0)
                lineStart = scan[0] + nameOffset;
            scan[0]++;
            scan[1]++;
            if(lineIndex != currentLine)
                continue;
            if(chars[scan[0] + nameOffset] == 0)
            {
                lineText = game.loadedText.substring(lineStart, scan[0] + nameOffset);
                break;
            }
            if(chars[scan[0] + nameOffset] == '\n')
            {
                lineText = game.loadedText.substring(lineStart, (scan[0] + nameOffset) - 1);
                break;
            }
        } while(true);
        if(nameOffset != 0)
            nameOffset--;
        typeLength = game.textRenderer.countLines(lineText, baseX);
        typeProgress = 0;
    }

    /**
     * lineCount counts newlines, leaving out a trailing one, so it is the index of the last line.
     * For example, "a\nb\n" gives 1, meaning lines 0 and 1.
     */
    void countLines()
    {
        char chars[] = game.loadedText.toCharArray();
        lineIndex = 0;
        int i = 0;
        do
        {
            if(chars[i] == '\n')
            {
                lineIndex++;
                if(chars[i + 1] == 0)
                    lineIndex--;
            }
            i++;
        } while(chars[i] != 0);
        lineCount = lineIndex;
    }

    void handleKey(int keyCode)
    {
        if(GameCanvas2.verifyKey3())
            return;
        switch(keyCode)
        {
        // '#' ends the dialog at once and takes the same exit path as reaching the final line.
        case Constants.KEY_POUND:
            // skips the rest of the dialog
            clearImages();
            // State 16 is handled first, and its tutorial state chooses the next step. States 1
            // to 4 each go on to the next step.
            if(game.getState() == 16)
            {
                switch(game.stepController.getStep())
                {
                case 0:
                    game.changeState(4);
                    game.stageScreen.setPhase(1);
                    break;

                case 1:
                    game.stepController.setStep(2);
                    break;

                case 2:
                    game.stepController.setStep(3);
                    break;

                case 3:
                    game.stepController.setStep(4);
                    break;

                case 4:
                    game.stepController.setStep(5);
                    break;

                case 5:
                    game.changeState(10);
                    game.battlePopup.setMode(8);
                    break;
                }
                break;
            }
            // The previous state is checked next. Stage 1 sets world-map flag 0 and any other stage
            // sets flag 1; then "zoneall" is reloaded before returning to state 12.
            if(game.getPrevState() == 12)
            {
                if(game.stageMap.getStage() == 1)
                    game.mechMapScreen.setFlag(0, true);
                else
                    game.mechMapScreen.setFlag(1, true);
                game.loadedText = game.textRenderer.loadText("zoneall");
                game.changeState(12);
                break;
            }
            if(game.getPrevState() == 4)
            {
                game.changeState(10);
                game.battlePopup.setMode(2);
                break;
            }
            if(game.gameStateView.isStageCleared())
            {
                game.changeState(10);
                game.battlePopup.setMode(9);
            }
            break;

        default:
            break;

        case Constants.KEY_NUM5:
        case Constants.KEY_FIRE:
            // Each press reveals two more characters. Once the whole line is shown, the next press
            // moves on to the next line.
            typeProgress += 2;
            if(typeProgress >= typeLength)
            {
                currentLine++;
                // Lines run from 0 to lineCount inclusive. Only when this is passed does the
                // dialog close.
                if(currentLine <= lineCount)
                {
                    parseLine();
                    extractLine();
                    if(kind <= 11)
                    {
                        for(int j = 0; j < game.battleController.getUnitCount(); j++)
                        {
                            // From stage 27 once it is cleared, or after stage 27, speaker 3 is
                            // redirected to kind 10's player entry.
                            if(kind == 3 && (game.stageMap.getStage() == 27 && game.gameStateView.isStageCleared() || game.stageMap.getStage() > 27))
                                kind = 10;
                            if(kind == game.battleController.getUnit(j).type)
                            {
                                game.stageMap.setCursor(game.battleController.getUnit(j).cell);
                                game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                                break;
                            }
                        }

                    } else
                    {
                        for(int k = 0; k < game.enemySide.getUnitCount(); k++)
                        {
                            if(kind != game.enemySide.getUnit(k).type)
                                continue;
                            game.stageMap.setCursor(game.enemySide.getUnit(k).cell);
                            game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                            break;
                        }

                    }
                    // Leaves the switch so the close-down steps below are skipped while lines
                    // remain.
                    break;
                }
                clearImages();
                if(game.getState() == 16)
                {
                    switch(game.stepController.getStep())
                    {
                    case 0:
                        game.changeState(4);
                        game.stageScreen.setPhase(1);
                        break;

                    case 1:
                        game.stepController.setStep(2);
                        break;

                    case 2:
                        game.stepController.setStep(3);
                        break;

                    case 3:
                        game.stepController.setStep(4);
                        break;

                    case 4:
                        game.stepController.setStep(5);
                        break;

                    case 5:
                        game.changeState(10);
                        game.battlePopup.setMode(8);
                        break;
                    }
                    break;
                }
                if(game.getPrevState() == 12)
                {
                    if(game.stageMap.getStage() == 1)
                        game.mechMapScreen.setFlag(0, true);
                    else
                        game.mechMapScreen.setFlag(1, true);
                    game.loadedText = game.textRenderer.loadText("zoneall");
                    game.changeState(12);
                    break;
                }
                if(game.getPrevState() == 4)
                {
                    game.changeState(10);
                    game.battlePopup.setMode(2);
                    break;
                }
                if(game.gameStateView.isStageCleared())
                {
                    game.changeState(10);
                    game.battlePopup.setMode(9);
                }
            }
            break;
        }
    }
}
