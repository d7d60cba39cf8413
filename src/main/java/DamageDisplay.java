/*
 * Animates one combat exchange on the map and applies its outcome to both sides' unit stats.
 * loadImages loads the sprites and then calls computeDamage, which fixes both screen positions and
 * the first damage value and resets step. After that, updateAnimation is meant to be called once
 * per frame: it draws effects for the current step and advances it. At step 10 it applies the
 * first hit and either ends the combat or rolls and computes a counterattack, and at step 20 it
 * applies that counterattack and ends. All battle data is read from and written back through the
 * shared GameCanvas (battleController, enemySide, battlePopup, boardView, stageMap).
 */
import javax.microedition.lcdui.Image;

public class DamageDisplay {

    /**
     * Shared game object; every unit, weapon table, popup flag and map rule used here is reached
     * through it.
     */
    GameCanvas game;

    /**
     * Index 0 is drawn over the defender on steps 1 to 3 of a normal attack. Indexes 1 to 3 are
     * the frame sequence for kind-36 weapons, and 4 and 5 are the two side sprites that rise above
     * the number.
     */
    Image effectImages[] = new Image[6];

    /**
     * Frame counter: 0 to 9 is the first exchange and 10 to 19 the counterattack, so step / 10
     * picks the phase and step % 10 the frame within it.
     */
    int step;

    /**
     * Type of the unit at index 0 (the one acting first) and index 1 (its target), filled by
     * computeDamage.
     */
    int unitIds[] = new int[2];

    /**
     * Screen centres of the two units. Index 1 is the first target and index 0 the counterattack
     * target, chosen with 1 - step / 10.
     */
    Point positions[] = new Point[2];

    /**
     * Damage for the exchange being animated; it is recomputed at step 10 for the counterattack.
     */
    int damage;

    Image numberImage;

    Image missImage;

    Image defendImage;

    Image criticalImage;

    /**
     * Both Point objects are created here because computeDamage only writes their fields.
     */
    public DamageDisplay(GameCanvas game)
    {
        this.game = game;

        positions[0] = new Point();
        positions[1] = new Point();
    }

    /**
     * Fills positions and unitIds from the previous game state and computes the first damage value
     * from the flags already set on battlePopup. Step is reset to 0 so the animation starts over.
     */
    void computeDamage()
    {
        int[] stats = new int[6];

        step = 0;

        // Only states 6 and 7 fill the arrays; in any other previous state positions keep whatever
        // values they had before.
        if (game.getPrevState() == 6)
        {
            unitIds[0] = game.battleController.getUnit(game.battleController.getSelectedIndex()).type;

            // Converts a cell to a pixel centre for 20-pixel cells plus the map scroll, e.g. cell
            // (3,2) with offset (0,0) gives (70,45).
            positions[0].posX = 10 + game.battleController.getUnit(game.battleController.getSelectedIndex()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
            positions[0].posY = 5 + game.battleController.getUnit(game.battleController.getSelectedIndex()).cell.posY * 20 + game.stageMap.getMapOffset().posY;

            // A negative weapon index means no weapon is selected, so the target is taken from
            // enemySide.
            if (game.battlePopup.getWeaponIndex(0) >= 0)
            {
                // Kind 36 in slot 4 of the card stats switches the target to a unit from battleController
                // instead of enemySide, and the damage formula below to a scaled amount.
                if (game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
                {
                    unitIds[1] = game.battleController.getUnit(game.battleController.getTargetIndex()).type;

                    positions[1].posX = 10 + game.battleController.getUnit(game.battleController.getTargetIndex()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
                    positions[1].posY = 5 + game.battleController.getUnit(game.battleController.getTargetIndex()).cell.posY * 20 + game.stageMap.getMapOffset().posY;
                }
                else
                {
                    unitIds[1] = game.enemySide.getUnit(game.battleController.getTargetIndex()).type;

                    positions[1].posX = 10 + game.enemySide.getUnit(game.battleController.getTargetIndex()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
                    positions[1].posY = 5 + game.enemySide.getUnit(game.battleController.getTargetIndex()).cell.posY * 20 + game.stageMap.getMapOffset().posY;
                }
            }
            else
            {
                // Same target lookup as the non-36 weapon case above.
                unitIds[1] = game.enemySide.getUnit(game.battleController.getTargetIndex()).type;

                positions[1].posX = 10 + game.enemySide.getUnit(game.battleController.getTargetIndex()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
                positions[1].posY = 5 + game.enemySide.getUnit(game.battleController.getTargetIndex()).cell.posY * 20 + game.stageMap.getMapOffset().posY;
            }
        }
        else if (game.getPrevState() == 7)
        {
            // In state 7 the enemySide unit acts first and the battleController unit whose index
            // is enemySide.getTurn() is its target.
            unitIds[0] = game.enemySide.getUnit(game.enemySide.getSelected()).type;

            positions[0].posX = 10 + game.enemySide.getUnit(game.enemySide.getSelected()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
            positions[0].posY = 5 + game.enemySide.getUnit(game.enemySide.getSelected()).cell.posY * 20 + game.stageMap.getMapOffset().posY;

            unitIds[1] = game.battleController.getUnit(game.enemySide.getTurn()).type;

            positions[1].posX = 10 + game.battleController.getUnit(game.enemySide.getTurn()).cell.posX * 20 + game.stageMap.getMapOffset().posX;
            positions[1].posY = 5 + game.battleController.getUnit(game.enemySide.getTurn()).cell.posY * 20 + game.stageMap.getMapOffset().posY;
        }

        for (int i = 0 ; i < 6 ; i++)
        {
            stats[i] = 0;
        }

        // This check reads getWeaponIndex(0) without the >= 0 guard used above, so it relies on
        // state 6 always having a card selected.
        if (game.getPrevState() == 6 && game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
        {
            // Kind-36 path: weapon field 0 is raised by the user's stat 2 plus any terrain bonus,
            // then taken as a percentage of the target's max field 0.
            stats[0] = game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][0];
            stats[1] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 2);

            // A cell rule 3 value of 1 marks a bonus for the acting side; its amount is rule 4.
            // Value 2 is read instead for the defending side further down.
            if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 1)
            {
                stats[2] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
            }

            // E.g. weapon value 20 with stat 10 and no terrain gives 20 + 20*10/100 = 22.
            stats[0] = stats[0] + (stats[0] * (stats[1] + stats[2])) / 100;

            // E.g. 22 percent of a max of 300 gives 300*22/100 = 66, which step 10 adds to the
            // target rather than subtracting.
            damage = (game.battleController.getMaxStat(game.battlePopup.getUnit(1), 0) * stats[0]) / 100;

            // Clearing the hit flag keeps the kind-36 result from being drawn as a miss.
            game.battlePopup.setHit(false);
        }
        else if (game.battlePopup.isHit())
        {
            // When isHit() is true the exchange deals nothing and updateAnimation draws the miss
            // image instead of a number.
            damage = 0;
        }
        else
        {
            // State 6, or state 7 in auto mode, uses the battleController unit as the attacker; otherwise
            // the enemySide unit attacks and the battleController unit defends.
            if (game.getPrevState() == 6 || (game.getPrevState() == 7 && game.battlePopup.hasWeaponFlag()))
            {
                stats[0] = game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][0];
                stats[1] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 2);

                if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 1)
                {
                    stats[2] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
                }

                // Stat 3 of the defender is a percentage taken off the raised damage.
                stats[3] = game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 3);

                if (game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 3) == 2)
                {
                    stats[4] = game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 4);
                }

                // Defending adds a flat 30 percent to the reduction.
                stats[5] = (game.battlePopup.isDefending() ? 30 : 0);
            }
            else
            {
                // A target of type 13 scales the attack with half of the battleController unit's
                // max field 0 instead of a weapon value.
                if (game.enemySide.getUnit(game.battlePopup.getUnit(1)).type == 13)
                {
                    stats[0] = game.battleController.getMaxStat(game.battlePopup.getUnit(0), 0) / 2;
                }
                else
                {
                    stats[0] = game.boardView.weapons[game.enemySide.getUnit(game.battlePopup.getUnit(1)).type][game.battlePopup.getWeaponIndex(1)][0];
                }

                // Mirror of the branch above, with the enemySide unit's weapon and stats on the
                // attacking side.
                stats[1] = game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 2);

                if (game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 3) == 1)
                {
                    stats[2] = game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 4);
                }

                stats[3] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 3);

                if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 2)
                {
                    stats[4] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
                }

                stats[5] = (game.battlePopup.isDefending() ? 30 : 0);
            }

            // Integer percentages in order: bonus first, then reduction. E.g. base 100 with bonus
            // 10 gives 110, and reduction 20 gives 110 - 22 = 88.
            damage = stats[0] + (stats[0] * (stats[1] + stats[2])) / 100;
            damage = damage - (damage * (stats[3] + stats[4] + stats[5])) / 100;

            if (game.battlePopup.isCritical())
            {
                // A critical raises the result by another 30 percent, e.g. 90 becomes 117.
                damage += (damage * 30) / 100;
            }

            // A zero or negative result, e.g. when the reductions reach 100 percent, is replaced
            // by a fixed 50.
            if (damage <= 0)
            {
                damage = 50;
            }
        }
    }

    /**
     * Current frame counter, for callers that track the animation.
     */
    int getStep()
    {
        return step;
    }

    /**
     * Loads every sprite the animation uses, then runs computeDamage. Calling this before the
     * first updateAnimation is what sets positions, damage and step.
     */
    void loadImages()
    {
        int i;

        effectImages[0] = GraphicsUtil.loadImage("map/combat/atkeff");

        for (i = 1 ; i < 6 ; i++)
        {
            // The heal sprites are numbered 1 to 5 and fill effectImages[1] to effectImages[5].
            game.resourceName = "map/combat/heal" + i;

            effectImages[i] = GraphicsUtil.loadImage(game.resourceName);
        }

        loadEffectImages();

        computeDamage();
    }

    /**
     * Loads the overlay sprites for the number, miss, defend and critical effects.
     */
    void loadEffectImages()
    {
        numberImage = GraphicsUtil.loadImage("visual/eff/num");
        missImage = GraphicsUtil.loadImage("visual/eff/miss");
        defendImage = GraphicsUtil.loadImage("visual/eff/defend");
        criticalImage = GraphicsUtil.loadImage("visual/eff/critical");
    }

    /**
     * Drops the overlay sprite references; releaseImages calls this after clearing effectImages.
     */
    void unloadEffectImages()
    {
        numberImage = null;
        missImage = null;
        defendImage = null;
        criticalImage = null;
    }

    /**
     * Called on every exit path of updateAnimation before the state change. It returns early
     * without clearing anything when GameCanvas2.verifyKey3() is true.
     */
    void releaseImages()
    {
        int i;

        if (GameCanvas2.verifyKey3())
        {
            return;
        }

        for (i = 0 ; i < 6 ; i++)
        {
            effectImages[i] = null;
        }

        unloadEffectImages();
    }

    /**
     * Shade is the frame within the text window, 0 to 5. Frames 0 to 2 reveal 11, 14 and 21 pixels
     * of the miss image from the left, frame 3 draws it masked at 50 with white, and later frames
     * draw it whole.
     */
    void drawMiss(int x, int y, int shade)
    {
        if (shade == 0)
        {
            GraphicsUtil.drawImageClipped(x, y, 11, 9, missImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 1)
        {
            GraphicsUtil.drawImageClipped(x, y, 14, 9, missImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 2)
        {
            GraphicsUtil.drawImageClipped(x, y, 21, 9, missImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 3)
        {
            GraphicsUtil.drawImageMasked(x, y, missImage, 100, 1, Constants.ANCHOR_CENTER, true, 50, 255, 255, 255);
        }
        else
        {
            GraphicsUtil.drawImage(x, y, missImage, 100, 1, Constants.ANCHOR_CENTER);
        }
    }

    /**
     * Drawn 30 pixels above the number. Even frames below 5 (0, 2, 4) use the masked draw and the
     * others the plain one, so the image alternates while it shows.
     */
    void drawCritical(int x, int y, int shade)
    {
        if (shade < 5 && shade % 2 == 0)
        {
            GraphicsUtil.drawImageMasked(x, y - 30, criticalImage, 100, 1, Constants.ANCHOR_CENTER, true, 50, 255, 255, 255);
        }
        else
        {
            GraphicsUtil.drawImage(x, y - 30, criticalImage, 100, 1, Constants.ANCHOR_CENTER);
        }
    }

    /**
     * Drawn 18 pixels above the number and revealed 8, 15, 22, 29 and 37 pixels wide over frames 0
     * to 4; from frame 5 it is drawn whole.
     */
    void drawDefend(int x, int y, int shade)
    {
        if (shade == 0)
        {
            GraphicsUtil.drawImageClipped(x, y - 18, 8, 9, defendImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 1)
        {
            GraphicsUtil.drawImageClipped(x, y - 18, 15, 9, defendImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 2)
        {
            GraphicsUtil.drawImageClipped(x, y - 18, 22, 9, defendImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 3)
        {
            GraphicsUtil.drawImageClipped(x, y - 18, 29, 9, defendImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else if (shade == 4)
        {
            GraphicsUtil.drawImageClipped(x, y - 18, 37, 9, defendImage, 0, 0, 100, 1, Constants.ANCHOR_CENTER);
        }
        else
        {
            GraphicsUtil.drawImage(x, y - 18, defendImage, 100, 1, Constants.ANCHOR_CENTER);
        }
    }

    /**
     * Draws one frame of the exchange, then advances step and, at steps 10 and 20, applies the
     * results. Phase 0 draws over positions[1] and phase 1 over positions[0].
     */
    void updateAnimation()
    {
        Point pos = new Point();
        int damageLen;
        int tmp;

        // The attack sprite depends on the first weapon. A kind-36 weapon plays its own sequence,
        // and anything else flashes effectImages[0] on frames 1 to 3 of each phase.
        if (game.battlePopup.getWeaponIndex(0) >= 0)
        {
            if (game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
            {
                // This switch reads step itself, not step % 10, so the 1,2,3,2,1 sprite sequence
                // plays only during steps 0 to 4 of the first phase.
                switch (step)
                {
                    case 0:
                    case 4:
                        GraphicsUtil.drawImage(positions[1 - step / 10].posX, positions[1 - step / 10].posY, effectImages[1], 100, 1, Constants.ANCHOR_CENTER);
                        break;

                    case 1:
                    case 3:
                        GraphicsUtil.drawImage(positions[1 - step / 10].posX, positions[1 - step / 10].posY, effectImages[2], 100, 1, Constants.ANCHOR_CENTER);
                        break;

                    case 2:
                        GraphicsUtil.drawImage(positions[1 - step / 10].posX, positions[1 - step / 10].posY, effectImages[3], 100, 1, Constants.ANCHOR_CENTER);
                        break;
                }
            }
            else if (1 <= step % 10 && step % 10 <= 3)
            {
                GraphicsUtil.drawImage(positions[1 - step / 10].posX, positions[1 - step / 10].posY, effectImages[0], 100, 1, Constants.ANCHOR_CENTER);
            }
        }
        else if (1 <= step % 10 && step % 10 <= 3)
        {
            GraphicsUtil.drawImage(positions[1 - step / 10].posX, positions[1 - step / 10].posY, effectImages[0], 100, 1, Constants.ANCHOR_CENTER);
        }

        // step % 10 never exceeds 9, so the text shows on frames 4 to 9, passed on as shade 0 to
        // 5.
        if (4 <= step % 10 && step % 10 <= 10)
        {
            // Text is centred 20 pixels above the unit's cell centre.
            pos.posX = positions[1 - step / 10].posX;
            pos.posY = positions[1 - step / 10].posY - 20;

            if (game.battlePopup.isHit())
            {
                drawMiss(pos.posX, pos.posY, step % 10 - 4);
            }
            else
            {
                // onTick fires once per phase, on the first text frame, and only when the exchange
                // was not a miss.
                if (step % 10 == 4)
                {
                    game.onTick(1, 50);
                }

                if (game.battlePopup.isCritical())
                {
                    drawCritical(pos.posX, pos.posY, step % 10 - 4);
                }

                if (game.battlePopup.isDefending())
                {
                    drawDefend(pos.posX, pos.posY, step % 10 - 4);
                }

                // Damage is copied so the digit count does not change the drawn value. The
                // do-while counts 0 as one digit.
                tmp = damage;

                damageLen = 0;

                // count the digits so the number can be centred
                do
                {
                    damageLen++;

                    tmp = tmp / 10;
                } while (tmp > 0);

                tmp = 0;

                // Assumes 6 pixels per digit, e.g. 114 has 3 digits and starts 9 pixels left of
                // centre.
                game.panelDrawer.drawNumber(7, pos.posX - (damageLen * 6) / 2, pos.posY - 10, damage, false, damageLen);

                if (game.battlePopup.getWeaponIndex(0) >= 0 && game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
                {
                    // On frames 7 to 9 the two side sprites sit 8 pixels either side and rise one
                    // pixel per frame.
                    if (step % 10 > 6)
                    {
                        GraphicsUtil.drawImage(pos.posX - 8, pos.posY - 10 - step % 10, effectImages[4], 100, 1, Constants.ANCHOR_CENTER);
                        GraphicsUtil.drawImage(pos.posX + 8, pos.posY - 10 - step % 10, effectImages[5], 100, 1, Constants.ANCHOR_CENTER);
                    }
                }
            }
        }

        // The step is advanced after drawing, so the checks below see the value of the next frame.
        step++;

        // first hit finished: apply it and prepare the counterattack
        if (step == 10)
        {
            // Collects the counterattack's inputs in the same order as computeDamage: base, bonus
            // stat, terrain bonus, defence stat, terrain reduction and defend bonus.
            int[] stats = new int[6];

            for (tmp = 0 ; tmp < 6 ; tmp++)
            {
                stats[tmp] = 0;
            }

            // Same attacker test as in computeDamage, so the side that paid and dealt the first
            // hit here matches the one the first damage was computed for.
            if (game.getPrevState() == 6 || (game.getPrevState() == 7 && game.battlePopup.hasWeaponFlag()))
            {
                // Weapon field 2 is taken from the attacker's field 1 each time it acts.
                game.battleController.setStat(game.battlePopup.getUnit(0), 1, game.battleController.getStatValue(game.battlePopup.getUnit(0), 1) - game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][2]);

                if (game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
                {
                    // Kind 36 adds damage to field 0 of battlePopup unit 1 in battleController. It
                    // also adds a percentage of that unit's max field 1 to its field 1, using the
                    // same scaled weapon value computeDamage used.
                    game.battleController.setStat(game.battlePopup.getUnit(1), 0, game.battleController.getStatValue(game.battlePopup.getUnit(1), 0) + damage);

                    stats[0] = game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][0];
                    stats[1] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 2);

                    if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 1)
                    {
                        stats[2] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
                    }

                    stats[0] = stats[0] + (stats[0] * (stats[1] + stats[2])) / 100;

                    game.battleController.setStat(game.battlePopup.getUnit(1), 1, game.battleController.getStatValue(game.battlePopup.getUnit(1), 1) + (game.battleController.getMaxStat(game.battlePopup.getUnit(1), 1) * stats[0]) / 100);
                }
                else
                {
                    game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 0, game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) - damage);
                }

                // The exchange ends without a counterattack when the target evaded or defended,
                // its field 0 fell to 0 or below, or the weapon was kind 36.
                if (game.battlePopup.isEvading() || game.battlePopup.isDefending() || game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) <= 0 || game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][4] == 36)
                {
                    releaseImages();

                    game.changeState(game.getPrevState());

                    return;
                }
            }
            else
            {
                // The enemySide attacker pays its own weapon's field 2 and the battleController
                // unit loses the damage from field 0.
                game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 1, game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 1) - game.boardView.weapons[game.enemySide.getUnit(game.battlePopup.getUnit(1)).type][game.battlePopup.getWeaponIndex(1)][2]);

                game.battleController.setStat(game.battlePopup.getUnit(0), 0, game.battleController.getStatValue(game.battlePopup.getUnit(0), 0) - damage);

                if (game.enemySide.getUnit(game.battlePopup.getUnit(1)).type == 13)
                {
                    // For unit id 13, wasAlive records whether it had field 0 above zero before being
                    // set to 0.
                    game.enemySide.wasAlive = false;
                    if (game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) > 0)
                    {
                        game.enemySide.wasAlive = true;
                    }
                    game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 0, 0);
                }

                // This path also ends early when the battleController unit's field 0 fell to 0 or
                // below, and it then runs the same stage checks as the end of the counterattack.
                if (game.battlePopup.isEvading() || game.battlePopup.isDefending() || game.battleController.getStatValue(game.battlePopup.getUnit(0), 0) <= 0 || game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) <= 0)
                {
                    releaseImages();

                    // The previous state is restored first; the stage checks below may then
                    // replace it with state 13 or 5.
                    game.changeState(game.getPrevState());

                    if (game.stageMap.getStage() == 20 && game.gameStateView.isStageLost())
                    {
                        game.changeState(13);
                    }
                    else if ((game.stageMap.getStage() == 5 || game.stageMap.getStage() == 11 || game.stageMap.getStage() == 15 || game.stageMap.getStage() == 26
                            || game.stageMap.getStage() == 27 || game.stageMap.getStage() == 37 || game.stageMap.getStage() == 41 || game.stageMap.getStage() == 44
                            || game.stageMap.getStage() == 45 || game.stageMap.getStage() == 46 || game.stageMap.getStage() == 49 || game.stageMap.getStage() == 52)
                            && game.gameStateView.isStageCleared())
                    {
                        game.changeState(5);
                    }

                    return;
                }
            }

            // Both flags are cleared before the new rolls because each roll only ever sets its
            // flag.
            game.battlePopup.setHit(false);
            game.battlePopup.setCritical(false);

            // Roles are swapped for the counterattack: the side that defended now rolls to hit and
            // for a critical.
            if (game.getPrevState() == 6 || (game.getPrevState() == 7 && game.battlePopup.hasWeaponFlag()))
            {
                // A roll at or above battlePopup.getDamage(1) sets the hit flag, which makes the
                // counterattack deal 0 and show as a miss.
                if (GraphicsUtil.nextRandom(100) >= game.battlePopup.getDamage(1))
                {
                    game.battlePopup.setHit(true);
                }

                // The critical chance is the counterattacker's stat 6 plus weapon field 7.
                if (GraphicsUtil.nextRandom(100) < game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 6) + game.boardView.weapons[game.enemySide.getUnit(game.battlePopup.getUnit(1)).type][game.battlePopup.getWeaponIndex(1)][7])
                {
                    game.battlePopup.setCritical(true);
                }
            }
            else
            {
                // Mirror of the rolls above with index 0, used when the enemySide unit attacked
                // first.
                if (GraphicsUtil.nextRandom(100) >= game.battlePopup.getDamage(0))
                {
                    game.battlePopup.setHit(true);
                }

                if (GraphicsUtil.nextRandom(100) < game.battleController.getStatValue(game.battlePopup.getUnit(0), 6) + game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][7])
                {
                    game.battlePopup.setCritical(true);
                }
            }

            if (game.battlePopup.isHit())
            {
                damage = 0;
            }
            else
            {
                // Inverse of the attacker test: if the enemySide unit attacked first, the
                // battleController unit now strikes back at it, and the reverse.
                if (game.getPrevState() != 6 && (game.getPrevState() != 7 || !game.battlePopup.hasWeaponFlag()))
                {
                    stats[0] = game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][0];
                    stats[1] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 2);

                    if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 1)
                    {
                        stats[2] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
                    }

                    stats[3] = game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 3);

                    if (game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 3) == 2)
                    {
                        stats[4] = game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 4);
                    }

                    stats[5] = (game.battlePopup.isDefending() ? 30 : 0);
                }
                else
                {
                    if (game.enemySide.getUnit(game.battlePopup.getUnit(1)).type == 13)
                    {
                        stats[0] = game.battleController.getMaxStat(game.battlePopup.getUnit(0), 0) / 2;
                    }
                    else
                    {
                        stats[0] = game.boardView.weapons[game.enemySide.getUnit(game.battlePopup.getUnit(1)).type][game.battlePopup.getWeaponIndex(1)][0];
                    }

                    stats[1] = game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 2);

                    if (game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 3) == 1)
                    {
                        stats[2] = game.stageMap.getRuleValue(game.enemySide.getUnit(game.battlePopup.getUnit(1)).cell, 4);
                    }

                    stats[3] = game.battleController.getStatValue(game.battlePopup.getUnit(0), 3);

                    if (game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 3) == 2)
                    {
                        stats[4] = game.stageMap.getRuleValue(game.battleController.getUnit(game.battlePopup.getUnit(0)).cell, 4);
                    }

                    stats[5] = (game.battlePopup.isDefending() ? 30 : 0);
                }

                // Same formula, 50 floor and critical raise as computeDamage, so the counterattack
                // follows the same rules as the first hit.
                damage = stats[0] + (stats[0] * (stats[1] + stats[2])) / 100;
                damage = damage - (damage * (stats[3] + stats[4] + stats[5])) / 100;

                if (game.battlePopup.isCritical())
                {
                    damage += (damage * 30) / 100;
                }

                if (damage <= 0)
                {
                    damage = 50;
                }
            }
        }

        // counterattack finished: apply it and leave the combat view
        if (step >= 20)
        {
            // Phase 1 applies costs and damage with the roles swapped from step 10.
            if (game.getPrevState() != 6 && (game.getPrevState() != 7 || !game.battlePopup.hasWeaponFlag()))
            {
                // The battleController unit counterattacks: it pays weapon field 2 from field 1
                // and the enemySide unit loses the damage.
                game.battleController.setStat(game.battlePopup.getUnit(0), 1, game.battleController.getStatValue(game.battlePopup.getUnit(0), 1) - game.boardView.weapons[game.battleController.getUnit(game.battlePopup.getUnit(0)).type][game.battlePopup.getWeaponIndex(0)][2]);

                game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 0, game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) - damage);
            }
            else
            {
                game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 1, game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 1) - game.boardView.weapons[game.enemySide.getUnit(game.battlePopup.getUnit(1)).type][game.battlePopup.getWeaponIndex(1)][2]);

                // The enemySide unit counterattacks and the battleController unit loses the
                // damage. A type-13 enemySide unit records wasAlive and is then set to 0 exactly
                // as at step 10.
                game.battleController.setStat(game.battlePopup.getUnit(0), 0, game.battleController.getStatValue(game.battlePopup.getUnit(0), 0) - damage);

                if (game.enemySide.getUnit(game.battlePopup.getUnit(1)).type == 13)
                {
                    game.enemySide.wasAlive = false;
                    if (game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) > 0)
                    {
                        game.enemySide.wasAlive = true;
                    }
                    game.enemySide.setUnitStat(game.battlePopup.getUnit(1), 0, 0);
                }
            }

            // Reached once step hits 20, after both phases have been applied.
            releaseImages();

            game.changeState(game.getPrevState());

            // Stage 20 with a lost stage switches to state 13. The listed stages switch to state 5
            // once cleared, and otherwise the previous state stays.
            if (game.stageMap.getStage() == 20 && game.gameStateView.isStageLost())
            {
                game.changeState(13);
            }
            else if ((game.stageMap.getStage() == 5 || game.stageMap.getStage() == 11 || game.stageMap.getStage() == 15 || game.stageMap.getStage() == 26
                    || game.stageMap.getStage() == 27 || game.stageMap.getStage() == 37 || game.stageMap.getStage() == 41 || game.stageMap.getStage() == 44
                    || game.stageMap.getStage() == 45 || game.stageMap.getStage() == 46 || game.stageMap.getStage() == 49 || game.stageMap.getStage() == 52)
                    && game.gameStateView.isStageCleared())
            {
                game.changeState(5);
            }
        }
    }
}
