/*
 * Runs a scrollable map of 53 stage nodes laid out on a 600 by 400 area. updateVisibility works
 * out from the stage and the two bridge choices which nodes show and which is the goal, and
 * onEnter loads the icons and centres the view on the current node. renderFrame draws nodes, link
 * buttons, goal markers and cursor each frame and records what the cursor is over in hoverIndex,
 * which handleKeyAction and tryAdvance then act on, writing the new stage back to stageMap.
 * handleKey and drawRefitDialog run a two-row dialog that can open a list picker stepping
 * shopPanel.pageIndex. updateVisibility must run before a node label is drawn, since it loads the
 * names, and onEnter before renderFrame, since drawing reads the icons that releaseImages drops
 * again.
 */
import javax.microedition.lcdui.Image;

public class MechMapScreen {
   GameCanvas game;
   /**
    * Last valid list index for the picker opened from handleKey, so pageIndex wraps within
    * 0..maxIndex.
    */
   int maxIndex;
   /**
    * Indexed by a node's iconIndex, plus 10 for the goal marker, 14 for link buttons and 22 and 23
    * for the bottom bar; slot 0 is never loaded.
    */
   Image[] icons = new Image[24];
   /**
    * Slot 0 is a strip of 10-pixel-wide frames shown above the hovered node, and slot 1 is the
    * cursor image.
    */
   Image[] frameImages = new Image[2];
   /**
    * Dialog row chosen in handleKey: 0 is the top row, 1 the confirm row.
    */
   int mode;
   /**
    * Offset added to map coordinates to get screen coordinates; every path keeps it between
    * viewSize minus 600 (or 400 for Y) and 0, so the map edge never leaves the screen.
    */
   Point scroll = new Point();
   /**
    * Counts 0 to 5 each frame and indexes the six flash levels in renderFrame; link buttons are
    * drawn only while it is below 3.
    */
   int animFrame;
   /**
    * Item under the cursor as set by renderFrame: -1 for none, 0 to 52 for a node, and 53 + 2 *
    * slot for a link button.
    */
   int hoverIndex;
   /**
    * Counts 0 to 4 and picks the 10-pixel frame of the marker strip above the hovered node.
    */
   int animTick;
   int blinkTick;
   /**
    * Three ints per node, map X, map Y and icon index, 53 triples in node order; the constructor
    * copies them into nodes.
    */
   int[] nodeLayout = new int[]{309, 154, 13, 402, 137, 12, 390, 180, 9, 481, 213, 9, 418, 213, 9, 491, 343, 9, 491, 343, 9, 284, 293, 19, 251, 285, 9, 304, 265, 9, 349, 208, 9, 162, 326, 9, 83, 301, 18, 128, 224, 17, 274, 184, 9, 74, 171, 16, 309, 154, 13, 309, 154, 13, 402, 137, 12, 509, 327, 20, 499, 373, 9, 74, 171, 16, 117, 141, 9, 109, 63, 8, 130, 95, 8, 128, 43, 1, 197, 22, 2, 202, 93, 9, 74, 171, 16, 74, 171, 16, 223, 170, 13, 319, 128, 9, 402, 137, 12, 509, 327, 20, 265, 126, 7, 319, 128, 9, 328, 54, 9, 421, 89, 5, 391, 59, 6, 263, 99, 9, 197, 22, 2, 269, 49, 9, 295, 40, 9, 197, 22, 2, 408, 17, 3, 470, 30, 4, 486, 133, 9, 471, 78, 11, 471, 78, 11, 471, 78, 11, 471, 78, 11, 470, 30, 4, 328, 54, 9};
   /**
    * Node indices that carry a link button; the position in this array is the slot used in hover
    * ids and by the pound-key cycle.
    */
   int[] linkNodes = new int[]{1, 19, 21, 26, 34};
   /**
    * Rebuilt from scratch by updateVisibility; hit tests and drawing skip any node that is false
    * here.
    */
   boolean[] nodeVisible = new boolean[53];
   int currentNode;
   /**
    * Goal node of the next move; for 4 and 14 the node just before it is accepted as an
    * alternative route.
    */
   int targetNode;
   /**
    * Only index 1 is read here: when false, node 6 stays hidden at that point and the goal becomes
    * node 19 instead.
    */
   boolean[] flags = new boolean[3];
   /**
    * One flag per branching point, set by tryAdvance according to which of the two nodes was
    * chosen, and read by updateVisibility to decide which branch stays visible.
    */
   boolean[] bridgeDone = new boolean[2];
   /**
    * Cursor position in screen coordinates; movement keeps it between 10 and viewSize minus 25 on
    * each axis.
    */
   Point cursor = new Point();
   /**
    * While true, cursor movement is ignored and fire only clears it; updateVisibility resets it.
    */
   boolean locked;
   /**
    * Set once a link button is fired on; until then a goal of node 1 is marked at link node 0's
    * button instead of at node 1.
    */
   boolean confirmed;
   /**
    * Loop counter of the pound-key search, kept as a field.
    */
   int cycleIndex;
   /**
    * Link slot last jumped to with the pound key, stepping 0 to 4 and wrapping.
    */
   int cycleCursor;
   MechMapScreen.Node[] nodes = new MechMapScreen.Node[53];

   /**
    * Builds every node from its layout triple, so node 2 for example gets position (390, 180) and
    * icon 9.
    */
   public MechMapScreen(GameCanvas game) {
      this.game = game;

      for(int i = 0; i < 53; ++i) {
         this.nodes[i] = new MechMapScreen.Node();
         this.nodes[i].position.posX = this.nodeLayout[i * 3];
         this.nodes[i].position.posY = this.nodeLayout[i * 3 + 1];
         this.nodes[i].iconIndex = this.nodeLayout[i * 3 + 2];
      }

   }

   void setFlag(int i, boolean b) {
      this.flags[i] = b;
   }

   boolean isBridgeDone(int index) {
      return this.bridgeDone[index];
   }

   void setBridgeDone(int index, boolean b) {
      this.bridgeDone[index] = b;
   }

   void setCurrentNode(int n) {
      this.currentNode = n;
   }

   /**
    * Counts the nodes to show from the stage, adjusts for branches, then hides the route not
    * taken. Stage 4 with bridgeDone[0] set gives i = 5 + 2 = 7: nodes 0 to 6 and 19 are shown,
    * node 6 is hidden again if flags[1] is false, and since the branch was taken nodes 4 and 5 are
    * hidden; the goal is then 6, or 19 if flags[1] is false.
    */
   void updateVisibility() {
      // Resets the dialog row and both animation counters so each visit starts from the same
      // frame.
      this.mode = 0;
      this.animFrame = 0;
      this.animTick = 0;

      int i;
      for(i = 0; i < 53; ++i) {
         this.nodeVisible[i] = false;
      }

      // i is the count of leading nodes to show, one more than the stage index.
      i = this.game.stageMap.getStage() + 1;
      if (this.game.stageMap.getStage() == 4 && this.isBridgeDone(0)) {
         i += 2;
      } else if (16 <= this.game.stageMap.getStage() && this.game.stageMap.getStage() <= 17) {
         ++i;
      }

      // A count of 4 is bumped to 5, and counts 14 to 17 are bumped by one, so stage 3 shows nodes
      // 0 to 4 and stage 16 shows nodes 0 to 17.
      if(i ==4)
      {
    	  i++;
      }
      if (14 <= i && i <= 17) {
         ++i;
      }

      for(int n = 0; n < i; ++n) {
         this.nodeVisible[n] = true;
      }

      // Node 19 sits outside the leading run and is added once the count passes 6.
      if (i > 6) {
         this.nodeVisible[19] = true;
      }

      if (i == 7 && !this.flags[1]) {
         this.nodeVisible[6] = false;
      }

      // With the first branch not taken, node 3 is hidden and nodes 4 and 5 stay; once taken it is
      // the other way round.
      if (i > 5) {
         if (!this.bridgeDone[0]) {
            this.nodeVisible[3] = false;
         } else {
            this.nodeVisible[4] = false;
            this.nodeVisible[5] = false;
         }
      }

      // Same choice for the second branch: not taken hides 13, 15 and 17, taken hides 14 and 16.
      if (i > 15) {
         if (!this.bridgeDone[1]) {
            this.nodeVisible[13] = false;
            this.nodeVisible[15] = false;
            this.nodeVisible[17] = false;
         } else {
            this.nodeVisible[14] = false;
            this.nodeVisible[16] = false;
         }
      }

      this.currentNode = this.game.stageMap.getStage() - 1;
      // The goal is the last node shown.
      this.targetNode = i - 1;
      if (this.targetNode == 6 && !this.flags[1]) {
         this.targetNode = 19;
      }

      this.game.mechMapScreen.locked = false;
      // Loads the node names that drawOverlay shows by hoverIndex for a hovered node.
      this.game.loadedText = this.game.textRenderer.loadText("zoneall");
   }

   void onEnter() {
      this.game.gameStateView.showHelp(3);

      // Icons 1 to 23 are loaded except the unused 15 and 21: nodes use 1-9, 11-13 and 16-20, the
      // goal marker 10, link buttons 14 and the bottom bar 22 and 23. Every iconIndex drawn must be
      // one of the loaded ones, or getWidth is called on null.
      for(int i = 1; i < 24; ++i) {
         if (i != 15 && i != 21) {
            this.game.resourceName = "wm/" + i;
            this.icons[i] = GraphicsUtil.loadImage(this.game.resourceName);
         }
      }

      // The loads below must finish before renderFrame, which calls getWidth and getHeight on
      // them.
      this.frameImages[0] = GraphicsUtil.loadImage("map/cur/top");
      this.frameImages[1] = GraphicsUtil.loadImage("wm/wicon");
      // On entry in state 11, the state handleKey requests before the shop selection, the previous
      // cursor and scroll are kept.
      if (this.game.getState() != 11) {
         // Centres the current node's icon in the view, then clamps. With a 240-wide view centred
         // on 120 and node 3 at X 402 with a 20-pixel icon, 120 - 412 = -292 lies inside -360..0,
         // so it stays and the cursor lands at 402 + 10 - 292 = 120, the centre.
         this.scroll.posX = this.game.getViewCenter().posX - (this.nodes[this.currentNode].position.posX + this.icons[this.nodes[this.currentNode].iconIndex].getWidth() / 2);
         if (this.scroll.posX > 0) {
            this.scroll.posX = 0;
         }

         if (this.scroll.posX < this.game.getViewSize().posX - 600) {
            this.scroll.posX = this.game.getViewSize().posX - 600;
         }

         this.scroll.posY = this.game.getViewCenter().posY - (this.nodes[this.currentNode].position.posY + this.icons[this.nodes[this.currentNode].iconIndex].getHeight() / 2);
         if (this.scroll.posY > 0) {
            this.scroll.posY = 0;
         }

         if (this.scroll.posY < this.game.getViewSize().posY - 400) {
            this.scroll.posY = this.game.getViewSize().posY - 400;
         }

         // The cursor is put on the icon centre in screen space, so after clamping it can sit off
         // the view centre.
         this.cursor.posX = this.nodes[this.currentNode].position.posX + this.icons[this.nodes[this.currentNode].iconIndex].getWidth() / 2 + this.scroll.posX;
         this.cursor.posY = this.nodes[this.currentNode].position.posY + this.icons[this.nodes[this.currentNode].iconIndex].getHeight() / 2 + this.scroll.posY;
      }

      this.game.shopPanel.iconSheet = GraphicsUtil.loadImage("shop2");
      this.game.panelDrawer.loadWindowImages();
      this.game.gameStateView.hide();
   }

   /**
    * Drops the image references taken in onEnter; renderFrame must not run again until onEnter
    * reloads them.
    */
   void releaseImages() {
      for(int i = 0; i < 24; ++i) {
         this.icons[i] = null;
      }

      this.frameImages[0] = null;
      this.frameImages[1] = null;
      this.game.shopPanel.iconSheet = null;
      // The window images are kept when the previous state was 6.
      if (this.game.getPrevState() != 6) {
         this.game.panelDrawer.releaseWindowImages();
      }

   }

   /**
    * Auto-repeat for held keys: each call while held bumps the key count, and movement starts once
    * it passes 5, then repeats every call. Diagonal keys appear in two of the four blocks, so they
    * move both axes in one call.
    */
   void handleKeyScroll() {
      if (this.game.isKeyHeld() && !this.game.mechMapScreen.locked) {
         this.game.setKeyCount(this.game.getKeyCount() + 1);
         if (this.game.getKeyCount() > 5) {
            if (this.game.getLastKey() == Constants.KEY_NUM2 || this.game.getLastKey() == Constants.KEY_UP || this.game.getLastKey() == Constants.KEY_NUM1 || this.game.getLastKey() == Constants.KEY_NUM3) {
               // Up scrolls the map while it is not at the top, except when it is at the bottom
               // limit with the cursor below centre; otherwise the cursor itself moves, so the
               // cursor returns to centre before the map scrolls back.
               if (this.scroll.posY != 0 && (this.scroll.posY != this.game.getViewSize().posY - 400 || this.cursor.posY <= this.game.getViewCenter().posY)) {
                  this.scroll.posY += 10;
                  if (this.scroll.posY > 0) {
                     this.scroll.posY = 0;
                  }
               } else {
                  this.cursor.posY -= 10;
                  if (this.cursor.posY < 10) {
                     this.cursor.posY = 10;
                  }
               }
            }

            if (this.game.getLastKey() == Constants.KEY_NUM8 || this.game.getLastKey() == Constants.KEY_DOWN || this.game.getLastKey() == Constants.KEY_NUM7 || this.game.getLastKey() == Constants.KEY_NUM9) {
               // Down moves the cursor when the map is at the top with the cursor above centre or
               // the map is already at the bottom limit; otherwise the map scrolls.
               if (this.scroll.posY == 0 && this.cursor.posY < this.game.getViewCenter().posY || this.scroll.posY == this.game.getViewSize().posY - 400) {
                  this.cursor.posY += 10;
                  if (this.cursor.posY > this.game.getViewSize().posY - 25) {
                     this.cursor.posY = this.game.getViewSize().posY - 25;
                  }
               } else {
                  this.scroll.posY -= 10;
                  if (this.scroll.posY < this.game.getViewSize().posY - 400) {
                     this.scroll.posY = this.game.getViewSize().posY - 400;
                  }
               }
            }

            if (this.game.getLastKey() == Constants.KEY_NUM4 || this.game.getLastKey() == Constants.KEY_LEFT || this.game.getLastKey() == Constants.KEY_NUM1 || this.game.getLastKey() == Constants.KEY_NUM7) {
               // Horizontal rules mirror the vertical ones, using 600 as the map width.
               if (this.scroll.posX != 0 && (this.scroll.posX != this.game.getViewSize().posX - 600 || this.cursor.posX <= this.game.getViewCenter().posX)) {
                  this.scroll.posX += 10;
                  if (this.scroll.posX > 0) {
                     this.scroll.posX = 0;
                  }
               } else {
                  this.cursor.posX -= 10;
                  if (this.cursor.posX < 10) {
                     this.cursor.posX = 10;
                  }
               }
            }

            if (this.game.getLastKey() == Constants.KEY_NUM6 || this.game.getLastKey() == Constants.KEY_RIGHT || this.game.getLastKey() == Constants.KEY_NUM3 || this.game.getLastKey() == Constants.KEY_NUM9) {
               if (this.scroll.posX == 0 && this.cursor.posX < this.game.getViewCenter().posX || this.scroll.posX == this.game.getViewSize().posX - 600) {
                  this.cursor.posX += 10;
                  if (this.cursor.posX > this.game.getViewSize().posX - 25) {
                     this.cursor.posX = this.game.getViewSize().posX - 25;
                  }
               } else {
                  this.scroll.posX -= 10;
                  if (this.scroll.posX < this.game.getViewSize().posX - 600) {
                     this.scroll.posX = this.game.getViewSize().posX - 600;
                  }
               }
            }
         }
      }

   }

   /**
    * Draws a framed panel centred on x with its top at y: four 20 by 26 corner pieces from
    * shopImage, the right ones mirrored, then strips and a fill. The strips sit at fixed offsets 1
    * to 6 and 46 to 51, so they fit a height of 52, the value drawOverlay passes; with height 52
    * the bottom corners start at y + 26.
    */
   void drawPanel(int x, int y, int width, int height) {
      GraphicsUtil.drawImageClipped(x - width / 2, y, 20, 26, this.game.shopImage, 176, 0, 60, 1, 0);
      GraphicsUtil.drawImageClipped(x + width / 2, y, 20, 26, this.game.shopImage, 176, 0, 60, -1, Constants.ANCHOR_TOP_RIGHT);
      GraphicsUtil.drawImageClipped(x - width / 2, y + 26 + height - 52, 20, 26, this.game.shopImage, 176, 26, 60, 1, 0);
      GraphicsUtil.drawImageClipped(x + width / 2, y + 26 + height - 52, 20, 26, this.game.shopImage, 176, 26, 60, -1, Constants.ANCHOR_TOP_RIGHT);
      GraphicsUtil.fillRectColor(x - width / 2 + 20, y + 1, width - 40, 3, 60, 104, 104, 112);
      GraphicsUtil.fillRectColor(x - width / 2 + 20, y + 48, width - 40, 3, 60, 104, 104, 112);
      GraphicsUtil.fillRectColor(x - width / 2 + 20, y + 4, width - 40, 2, 60, 216, 216, 208);
      GraphicsUtil.fillRectColor(x - width / 2 + 20, y + 46, width - 40, 2, 60, 216, 216, 208);
      GraphicsUtil.fillRectColor(x - width / 2 + 10, y + 6, width - 20, height - 12, 60, 32, 40, 80);
   }

   /**
    * Draws the name panel for the hovered item, except in state 10, and then the bottom bar and
    * status bar.
    */
   void drawOverlay() {
      int width;
      if (this.hoverIndex != -1) {
         width = 140;
         if (this.hoverIndex >= 53 && this.hoverIndex % 2 == 1) {
            width = 140;
         } else if (this.hoverIndex >= 53 && this.hoverIndex % 2 == 0) {
            width = 140;
         } else if (this.hoverIndex != -1) {
            width = 200;
         }

         // Hover ids of 53 and above take the two fixed labels by parity; node ids take entry
         // hoverIndex of the text loaded in updateVisibility.
         if (this.game.gameState != 10) {
            this.drawPanel(this.game.getViewCenter().posX, 0, width, 52);
            if (this.hoverIndex >= 53 && this.hoverIndex % 2 == 1) {
               this.game.textRenderer.drawText(this.game.getViewCenter().posX, 26, "装备所", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
            } else if (this.hoverIndex >= 53 && this.hoverIndex % 2 == 0) {
               this.game.textRenderer.drawText(this.game.getViewCenter().posX, 26, "无限地图", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
            } else if (this.hoverIndex != -1) {
               this.game.textRenderer.drawLoadedText(this.game.getViewCenter().posX, 26, this.game.loadedText, 20, 170, this.hoverIndex, 1, Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0, 1);
            }
         }
      }

      // Bottom bar: the left menu piece with icon 22, the status bar, then two clipped mirrored
      // pieces and icon 23 on the right.
      GraphicsUtil.drawImage(0, this.game.getViewSize().posY, this.game.panelDrawer.menuImages[0], 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
      GraphicsUtil.drawImageMasked(7, this.game.getViewSize().posY - 1, this.icons[22], 100, 1, Constants.ANCHOR_BOTTOM_LEFT, false, 0, 0, 0, 0);
      this.game.drawStatusBar();
      GraphicsUtil.drawImageClipped(this.game.getViewSize().posX, this.game.getViewSize().posY - 16, 2, 16, this.game.panelDrawer.menuImages[0], 0, 0, 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
      GraphicsUtil.drawImageClipped(this.game.getViewSize().posX - 2, this.game.getViewSize().posY - 16, 63, 16, this.game.panelDrawer.menuImages[0], 13, 0, 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
      GraphicsUtil.drawImageMasked(this.game.getViewSize().posX - 10, this.game.getViewSize().posY - 17, this.icons[23], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT, false, 0, 0, 0, 0);
   }

   void renderFrame() {
      // Flash levels fed by animFrame, rising and falling over six frames, used for the highlight
      // on the hovered item.
      int[] flashLevels = new int[]{0, 30, 60, 90, 60, 30};
      GraphicsUtil.graphics.setColor(0);
      GraphicsUtil.graphics.fillRect(0, 0, this.game.screenSize.posX, this.game.screenSize.posY);
      this.hoverIndex = -1;

      // Link-node buttons are encoded as hover ids 53 + 2 * slot
      int i;
      // Link buttons are tested before nodes, so a button wins where both lie under the cursor;
      // the cursor hot spot is a 6 by 6 square at offset (5, 3).
      for(i = 0; i < 5; ++i) {
         if (this.nodeVisible[this.linkNodes[i]] && GraphicsUtil.rectsOverlap(this.cursor.posX + 5, this.cursor.posY + 3, 6, 6, this.nodes[this.linkNodes[i]].position.posX - 30 + 14 + this.scroll.posX, this.nodes[this.linkNodes[i]].position.posY - 15 + 12 + this.scroll.posY, 29, 25)) {
            this.hoverIndex = 53 + i * 2;
            break;
         }
      }

      if (this.hoverIndex == -1) {
         // Nodes are tested from the highest index down, the reverse of drawing order, so the node
         // drawn on top is the one picked.
         for(i = 52; i >= 0; --i) {
            if (this.nodeVisible[i] && GraphicsUtil.rectsOverlap(this.cursor.posX + 5, this.cursor.posY + 3, 6, 6, this.nodes[i].position.posX + this.icons[this.nodes[i].iconIndex].getWidth() / 2 + this.scroll.posX, this.nodes[i].position.posY + this.icons[this.nodes[i].iconIndex].getHeight() / 2 + this.scroll.posY, this.icons[this.nodes[i].iconIndex].getWidth(), this.icons[this.nodes[i].iconIndex].getHeight())) {
               this.hoverIndex = i;
               break;
            }
         }
      }

      for(i = 0; i < 53; ++i) {
         if (this.nodeVisible[i]) {
            int flip = 1;
            // Node 30 is drawn mirrored.
            if (i == 30) {
               flip = -1;
            }

            if (i == this.hoverIndex) {
               GraphicsUtil.drawImageMasked(this.nodes[i].position.posX + this.icons[this.nodes[i].iconIndex].getWidth() / 2 + this.scroll.posX, this.nodes[i].position.posY + this.icons[this.nodes[i].iconIndex].getHeight() / 2 + this.scroll.posY, this.icons[this.nodes[i].iconIndex], 100, flip, Constants.ANCHOR_CENTER, true, flashLevels[this.animFrame], 255, 255, 255);
               // The hovered node also gets the animated marker strip above its top edge, framed
               // by animTick.
               GraphicsUtil.drawImageClipped(this.nodes[i].position.posX + this.icons[this.nodes[i].iconIndex].getWidth() / 2 + this.scroll.posX, this.nodes[i].position.posY + this.scroll.posY, 10, 11, this.frameImages[0], this.animTick * 10, 0, 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
            } else {
               GraphicsUtil.drawImageMasked(this.nodes[i].position.posX + this.icons[this.nodes[i].iconIndex].getWidth() / 2 + this.scroll.posX, this.nodes[i].position.posY + this.icons[this.nodes[i].iconIndex].getHeight() / 2 + this.scroll.posY, this.icons[this.nodes[i].iconIndex], 100, flip, Constants.ANCHOR_CENTER, false, 0, 0, 0, 0);
            }
         }
      }

      for(i = 0; i < 5; ++i) {
         if (this.nodeVisible[this.linkNodes[i]]) {
            if (53 + i * 2 == this.hoverIndex) {
               // The hovered button flashes; the others blink, drawn in three of six frames.
               GraphicsUtil.drawImageMasked(this.nodes[this.linkNodes[i]].position.posX - 30 + 14 + this.scroll.posX, this.nodes[this.linkNodes[i]].position.posY - 15 + 12 + this.scroll.posY, this.icons[14], 100, 1, Constants.ANCHOR_CENTER, true, flashLevels[this.animFrame], 255, 255, 255);
            } else if (this.animFrame < 3) {
               GraphicsUtil.drawImageMasked(this.nodes[this.linkNodes[i]].position.posX - 30 + 14 + this.scroll.posX, this.nodes[this.linkNodes[i]].position.posY - 15 + 12 + this.scroll.posY, this.icons[14], 100, 1, Constants.ANCHOR_CENTER, false, 0, 0, 0, 0);
            }
         }
      }

      // Goal marker: while node 1 is the goal and no link button has been fired, it sits at the
      // offset of link node 0's button.
      if (this.targetNode == 1 && !this.confirmed) {
         GraphicsUtil.drawImageMasked(this.nodes[this.linkNodes[0]].position.posX - 30 + this.scroll.posX, this.nodes[this.linkNodes[0]].position.posY - 15 + this.scroll.posY, this.icons[10], 100, 1, Constants.ANCHOR_CENTER, false, 0, 0, 0, 0);
      } else {
         GraphicsUtil.drawImageMasked(this.nodes[this.targetNode].position.posX + this.scroll.posX, this.nodes[this.targetNode].position.posY + this.scroll.posY, this.icons[10], 100, 1, Constants.ANCHOR_CENTER, false, 0, 0, 0, 0);
      }

      // For goals 4 and 14 a second marker goes on the preceding node, which tryAdvance and
      // handleKeyAction accept as the alternative route.
      if( this.targetNode == 4 || this.targetNode ==14)
      {
    	  GraphicsUtil.drawImageMasked(this.nodes[this.targetNode-1].position.posX - 3 + this.scroll.posX, this.nodes[this.targetNode-1].position.posY -4 + this.scroll.posY, this.icons[10], 100, 1, Constants.ANCHOR_CENTER, false, 0, 0, 0, 0);
      }
      GraphicsUtil.drawImage(this.cursor.posX, this.cursor.posY, this.frameImages[1], 100, 1, 0);
      // The overlay is skipped in state 5.
      if (this.game.getState() != 5) {
         this.drawOverlay();
      }

      // When a save is pending, the battle popup is updated on top of the map.
      if (this.game.mechMapScreen.locked) {
         this.game.battlePopup.drawSaveDone();
      }

      // Advances the counters once per frame: animFrame cycles over 6 frames, animTick over 5,
      // blinkTick over 10.
      this.animFrame = this.animFrame < 5 ? this.animFrame + 1 : 0;
      this.animTick = this.animTick < 4 ? this.animTick + 1 : 0;
      this.blinkTick = this.blinkTick < 9 ? this.blinkTick + 1 : 0;
   }

   /**
    * This handles the refit dialog. When the battle popup is in mode 7, it works as a list picker,
    * and keys 7 and 9 move the index with wrap-around between 0 and maxIndex.
    */
   void handleKey(int key) {
      // Outside the list picker, up and down pick the dialog row and fire acts on it.
      if (this.game.battlePopup.getMode() != 7) {
         switch(key) {
         case Constants.KEY_SOFT_RIGHT:
            this.game.menuState = 0;
            break;
         case Constants.KEY_FIRE:
         case Constants.KEY_NUM5:
            if (this.mode == 0) {
               // Row 0 moves to state 11 and turns the hovered link id back into its slot, so id
               // 57 becomes (57 - 53) / 2 = 2.
               this.game.changeState(11);
               this.game.shopPanel.setSelection((this.hoverIndex - 53) / 2);
               this.game.menuState = 0;
            } else {
               this.maxIndex = 0;
               this.game.battlePopup.setMode(7);
               // maxIndex is set from shopPanel.slotCount after the battle popup opens, so the count must
               // be ready by then.
               this.maxIndex = this.game.shopPanel.slotCount - 1;
            }
            break;
         case Constants.KEY_DOWN:
         case Constants.KEY_NUM8:
            this.mode = 1;
            break;
         case Constants.KEY_UP:
         case Constants.KEY_NUM2:
            this.mode = 0;
            break;
         default:
            break;
         }
      } else {
         switch(key) {
         case Constants.KEY_SOFT_RIGHT:
            this.game.shopPanel.reset();
            this.game.battlePopup.setMode(0);
            this.game.menuState = 1;
            break;
         // Fire closes the picker, hands the chosen page to battleController and reopens the
         // popup, then falls into the shared break.
         case Constants.KEY_FIRE:
         case Constants.KEY_NUM5:
            this.game.battlePopup.setMode(0);
            this.game.battleController.setSelectedIndex(this.game.shopPanel.pageIndex);
            this.game.battlePopup.reopen();
            this.game.menuState = 0;
         case Constants.KEY_SOFT_LEFT:
         case Constants.KEY_RIGHT:
         case Constants.KEY_LEFT:
         case Constants.KEY_DOWN:
         case Constants.KEY_UP:
         case Constants.KEY_NUM1:
         case Constants.KEY_NUM2:
         case Constants.KEY_NUM3:
         case Constants.KEY_NUM4:
         case Constants.KEY_NUM6:
         case Constants.KEY_NUM8:
         default:
            break;
         case Constants.KEY_NUM7:
            // Wraps from below 0 to maxIndex; with slotCount 4, index 0 steps to 3, and 3 steps to
            // 0 below.
            --this.game.shopPanel.pageIndex;
            if (this.game.shopPanel.pageIndex < 0) {
               this.game.shopPanel.pageIndex = this.maxIndex;
            }
            break;
         case Constants.KEY_NUM9:
            ++this.game.shopPanel.pageIndex;
            if (this.game.shopPanel.pageIndex > this.maxIndex) {
               this.game.shopPanel.pageIndex = 0;
            }
         }
      }

   }

   /**
    * Draws the dialog box with the top label in highlight colour while row 0 is selected; in the
    * picker it dims the view and lets the battle popup draw itself.
    */
   void drawRefitDialog() {
      if (this.game.battlePopup.getMode() != 7) {
         this.game.menuScreen.drawFrame(this.game.getViewCenter().posX - 85, this.game.getViewCenter().posY - 40, 170, 80);
         if (this.mode == 0) {
            this.game.textRenderer.drawText(this.game.getViewCenter().posX, this.game.getViewSize().posY / 2 - 20, "机甲改装", Constants.ANCHOR_CENTER, 240, 240, 120, true, 0, 0, 0);
         } else {
            this.game.textRenderer.drawText(this.game.getViewCenter().posX, this.game.getViewSize().posY / 2 - 20, "机甲改装", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
         }

         this.game.textRenderer.drawText(this.game.getViewCenter().posX, this.game.getViewSize().posY / 2 + 27, "确认", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
      } else {
         GraphicsUtil.fillRectColor(0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, 80, 0, 0, 0);
         this.game.battlePopup.draw();
      }

   }

   /**
    * Commits a move when the cursor is on the goal or its alternative, then sets story phase 1 and
    * state 3. Goal 4 chosen directly gives stage 5 and bridgeDone[0] false, so updateVisibility
    * hides node 3; chosen through node 3 gives stage 4 and bridgeDone[0] true, so the count
    * becomes 7 and nodes 4 and 5 are hidden.
    */
   void tryAdvance() {
      if (this.hoverIndex == this.targetNode) {
         // The node left behind is the one at the old stage index.
         this.currentNode = this.game.stageMap.getStage();
         this.game.stageMap.setStage(this.targetNode + 1);
         if (this.targetNode == 4) {
            this.bridgeDone[0] = false;
         }

         if (this.targetNode == 14) {
            this.bridgeDone[1] = false;
         }

         this.game.storyScene.setPhase(1);
         this.game.changeState(3);
      } else if (this.targetNode == 4 && this.hoverIndex == this.targetNode - 1) {
         this.currentNode = this.game.stageMap.getStage();
         this.game.stageMap.setStage(this.targetNode);
         this.bridgeDone[0] = true;
         this.game.storyScene.setPhase(1);
         this.game.changeState(3);
      } else if (this.targetNode == 14 && this.hoverIndex == this.targetNode - 1) {
         this.currentNode = this.game.stageMap.getStage();
         this.game.stageMap.setStage(this.targetNode);
         this.bridgeDone[1] = true;
         this.game.storyScene.setPhase(1);
         this.game.changeState(3);
      }

   }

   /**
    * Single-press handling: soft left opens the popup in mode 4, fire acts on the hovered item,
    * arrows move as in handleKeyScroll, pound jumps between link buttons and star centres on the
    * goal.
    */
   void handleKeyAction(int key) {
      switch(key) {
      case Constants.KEY_SOFT_LEFT:
         // Nothing happens while the popup is in mode 12.
         if (this.game.battlePopup.getMode() != 12) {
            this.game.changeState(10);
            this.game.battlePopup.setMode(4);
         }
         break;
      case Constants.KEY_FIRE:
      case Constants.KEY_NUM5:
         // While locked, fire only clears the lock and resets the popup's confirm state.
         if (this.game.mechMapScreen.locked) {
            this.game.mechMapScreen.locked = false;
            this.game.battlePopup.resetOk();
         } else if (this.hoverIndex == this.targetNode) {
            // Goal 19 with flags[1] false leads to state 5; other goals open popup mode 19.
            if (this.targetNode != 19 || this.flags[1]) {
               this.game.changeState(10);
               this.game.battlePopup.setMode(19);
            } else {
               this.game.changeState(5);
            }
         } else if (this.targetNode == 4 && this.hoverIndex == this.targetNode - 1) {
            this.game.changeState(10);
            this.game.battlePopup.setMode(19);
         } else if (this.targetNode == 14 && this.hoverIndex == this.targetNode - 1) {
            this.game.changeState(10);
            this.game.battlePopup.setMode(19);
         } else if (this.hoverIndex >= 53 && (this.hoverIndex - 53) % 2 == 0) {
            if (!this.confirmed) {
               this.confirmed = true;
            }

            this.game.menuState = 1;
         }
         break;
      case Constants.KEY_RIGHT:
      case Constants.KEY_NUM6:
         if (!this.game.mechMapScreen.locked) {
            if (this.scroll.posX == 0 && this.cursor.posX < this.game.getViewCenter().posX || this.scroll.posX == this.game.getViewSize().posX - 600) {
               this.cursor.posX += 10;
               if (this.cursor.posX > this.game.getViewSize().posX - 25) {
                  this.cursor.posX = this.game.getViewSize().posX - 25;
               }
            } else {
               this.scroll.posX -= 10;
               if (this.scroll.posX < this.game.getViewSize().posX - 600) {
                  this.scroll.posX = this.game.getViewSize().posX - 600;
               }
            }
         }
         break;
      case Constants.KEY_LEFT:
      case Constants.KEY_NUM4:
         if (!this.game.mechMapScreen.locked) {
            if (this.scroll.posX != 0 && (this.scroll.posX != this.game.getViewSize().posX - 600 || this.cursor.posX <= this.game.getViewCenter().posX)) {
               this.scroll.posX += 10;
               if (this.scroll.posX > 0) {
                  this.scroll.posX = 0;
               }
            } else {
               this.cursor.posX -= 10;
               if (this.cursor.posX < 10) {
                  this.cursor.posX = 10;
               }
            }
         }
         break;
      case Constants.KEY_DOWN:
      case Constants.KEY_NUM8:
         if (!this.game.mechMapScreen.locked) {
            if (this.scroll.posY == 0 && this.cursor.posY < this.game.getViewCenter().posY || this.scroll.posY == this.game.getViewSize().posY - 400) {
               this.cursor.posY += 10;
               if (this.cursor.posY > this.game.getViewSize().posY - 25) {
                  this.cursor.posY = this.game.getViewSize().posY - 25;
               }
            } else {
               this.scroll.posY -= 10;
               if (this.scroll.posY < this.game.getViewSize().posY - 400) {
                  this.scroll.posY = this.game.getViewSize().posY - 400;
               }
            }
         }
         break;
      case Constants.KEY_UP:
      case Constants.KEY_NUM2:
         if (!this.game.mechMapScreen.locked) {
            if (this.scroll.posY != 0 && (this.scroll.posY != this.game.getViewSize().posY - 400 || this.cursor.posY <= this.game.getViewCenter().posY)) {
               this.scroll.posY += 10;
               if (this.scroll.posY > 0) {
                  this.scroll.posY = 0;
               }
            } else {
               this.cursor.posY -= 10;
               if (this.cursor.posY < 10) {
                  this.cursor.posY = 10;
               }
            }
         }
         break;
      case Constants.KEY_POUND:
         // Searches at most five slots, starting after the last one, and jumps to the first
         // visible link node; if none is visible, the cursor steps five times and ends on the slot
         // it started from, leaving the view unchanged.
         for(this.cycleIndex = 0; this.cycleIndex < 5; ++this.cycleIndex) {
            ++this.cycleCursor;
            if (this.cycleCursor >= 5) {
               this.cycleCursor = 0;
            }

            if (this.nodeVisible[this.linkNodes[this.cycleCursor]]) {
               this.cursor.posX = this.game.getViewCenter().posX;
               this.cursor.posY = this.game.getViewCenter().posY;
               // Centres the point 16 left of the node in the view; when that pushes scroll past a
               // limit, the excess moves the cursor instead so it stays on the point. With centre
               // 120 and node X 74, scroll would be 62, so the cursor goes to 58 and scroll to 0.
               this.scroll.posX = this.game.getViewCenter().posX - (this.nodes[this.linkNodes[this.cycleCursor]].position.posX - 16);
               if (this.scroll.posX > 0) {
                  this.cursor.posX -= this.game.getViewCenter().posX - (this.nodes[this.linkNodes[this.cycleCursor]].position.posX - 16);
                  if (this.cursor.posX < 10) {
                     this.cursor.posX = 10;
                  }

                  this.scroll.posX = 0;
               } else if (this.scroll.posX < this.game.getViewSize().posX - 600) {
                  this.cursor.posX += this.game.getViewSize().posX - 600 - (this.game.getViewCenter().posX - (this.nodes[this.linkNodes[this.cycleCursor]].position.posX - 16));
                  if (this.cursor.posX > this.game.getViewSize().posX - 25) {
                     this.cursor.posX = this.game.getViewSize().posX - 25;
                  }

                  this.scroll.posX = this.game.getViewSize().posX - 600;
               }

               this.scroll.posY = this.game.getViewCenter().posY - (this.nodes[this.linkNodes[this.cycleCursor]].position.posY - 3);
               if (this.scroll.posY > 0) {
                  this.cursor.posY -= this.game.getViewCenter().posY - (this.nodes[this.linkNodes[this.cycleCursor]].position.posY - 3);
                  if (this.cursor.posY < 10) {
                     this.cursor.posY = 10;
                  }

                  this.scroll.posY = 0;
               }

               if (this.scroll.posY < this.game.getViewSize().posY - 400) {
                  this.cursor.posY += this.game.getViewSize().posY - 400 - (this.game.getViewCenter().posY - (this.nodes[this.linkNodes[this.cycleCursor]].position.posY - 3));
                  if (this.cursor.posY > this.game.getViewSize().posY - 25) {
                     this.cursor.posY = this.game.getViewSize().posY - 25;
                  }

                  this.scroll.posY = this.game.getViewSize().posY - 400;
               }

               return;
            }
         }

         return;
      case Constants.KEY_STAR:
         if (!this.game.mechMapScreen.locked) {
            // Targets the goal, or the node before it for goals 4 and 14 when the goal is hovered,
            // so repeated presses switch between the two routes.
            int id = this.targetNode;
            if ((this.targetNode == 4 || this.targetNode == 14) && this.hoverIndex == this.targetNode) {
               id = this.targetNode - 1;
            }

            this.cursor.posX = this.game.getViewCenter().posX;
            this.cursor.posY = this.game.getViewCenter().posY;
            // Same centring and clamping as the pound key, but on the icon centre.
            this.scroll.posX = this.game.getViewCenter().posX - this.nodes[id].position.posX - this.icons[this.nodes[id].iconIndex].getWidth() / 2;
            if (this.scroll.posX > 0) {
               this.cursor.posX -= this.game.getViewCenter().posX - this.nodes[id].position.posX - this.icons[this.nodes[id].iconIndex].getWidth() / 2;
               if (this.cursor.posX < 10) {
                  this.cursor.posX = 10;
               }

               this.scroll.posX = 0;
            } else if (this.scroll.posX < this.game.getViewSize().posX - 600) {
               this.cursor.posX += this.game.getViewSize().posX - 600 - (this.game.getViewCenter().posX - this.nodes[id].position.posX - this.icons[this.nodes[id].iconIndex].getWidth() / 2);
               if (this.cursor.posX > this.game.getViewSize().posX - 25) {
                  this.cursor.posX = this.game.getViewSize().posX - 25;
               }

               this.scroll.posX = this.game.getViewSize().posX - 600;
            }

            this.scroll.posY = this.game.getViewCenter().posY - this.nodes[id].position.posY - this.icons[this.nodes[id].iconIndex].getHeight() / 2;
            if (this.scroll.posY > 0) {
               this.cursor.posY -= this.game.getViewCenter().posY - this.nodes[id].position.posY - this.icons[this.nodes[id].iconIndex].getHeight() / 2;
               if (this.cursor.posY < 10) {
                  this.cursor.posY = 10;
               }

               this.scroll.posY = 0;
            }

            if (this.scroll.posY < this.game.getViewSize().posY - 400) {
               this.cursor.posY += this.game.getViewSize().posY - 400 - (this.game.getViewCenter().posY - this.nodes[id].position.posY - this.icons[this.nodes[id].iconIndex].getHeight() / 2);
               if (this.cursor.posY > this.game.getViewSize().posY - 25) {
                  this.cursor.posY = this.game.getViewSize().posY - 25;
               }

               this.scroll.posY = this.game.getViewSize().posY - 400;
            }
         }
         break;
      case Constants.KEY_NUM7:
         // Diagonal keys re-enter this method with two other key codes in turn, so each half keeps
         // its own lock check.
         this.handleKeyAction(56);
         this.handleKeyAction(52);
         break;
      case Constants.KEY_NUM9:
         this.handleKeyAction(56);
         this.handleKeyAction(54);
         break;
      case Constants.KEY_NUM1:
         this.handleKeyAction(50);
         this.handleKeyAction(52);
         break;
      case Constants.KEY_NUM3:
         this.handleKeyAction(50);
         this.handleKeyAction(54);
         break;
      default:
         break;
      }

   }

   /**
    * Per-node map position and icon index, filled from nodeLayout by the constructor.
    */
   class Node {
      Point position = new Point();
      int iconIndex;

      public Node() {}
   }
}
