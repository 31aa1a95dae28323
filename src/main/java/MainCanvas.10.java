import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas
    extends Canvas implements Runnable {
  public static final byte[][] frameTable = {
      {0, 16, 1},
      {1, 16, 1},
      {2, 16, 1},
      {3, 16, 1},
      {4, 16, 1},
      {5, 16, 1},
      {6, 16, 1},
      {7, 16, 1}};
  static Sprite font = null;
  public static String[] messages;
  static int[] scratchValues = new int[4];
  static int titleRedrawCount = -1;
  public static Graphics screenGraphics;
  static final byte[] offsetTable = {
      0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
  public static int currentState = 0;
  public static int lastMenuChoice = -1;
  public static int cursorIndex = 0;
  public static boolean animating;
  static int workValue0;
  static int workValue1;
  static int workValue2;
  static Image cachedImage;
  private static Sprite menuSprite;
  public static Sprite logoSprite;
  public static Sprite cityBackdrop;
  public static int nextState;
  public static final int[] lineGradient;
  public static Sprite overlaySprite;
  static int readPos;
  private static int fontHeight;
  static int promptHeight;
  static int promptWidth;
  static byte[] textData;
  static short[] textOffsets;
  static int arrowFlashTicks;
  static boolean leftArrowPressed;
  static boolean rightArrowPressed;
  static String selectedUrl;
  static boolean igpEnabled;
  static int igpState;
  static int currentPage;
  static int pageIndex;
  static int loadStep;
  static int loadStepCount;
  static int pageCount;
  static int[] pages;
  static Image[] commonImages;
  static Image[] pageImages;
  static Image[][] listIcons;
  static String[][] listUrls;
  static int[][] listEntryIds;
  static int firstListSize;
  static int secondListSize;
  static int listType;
  static int listSize;
  static int listTextBase;
  static int visibleItems;
  static int scrollTop;
  static int selectedItem;
  static String[] pageUrls;
  static boolean hasPageUrl;
  static boolean showSelectKey;
  static boolean isListPage;
  static int promptTextId;
  static int promptBoxWidth;
  static int promptBoxHeight;
  static int promptBoxX;
  static int promptBoxY;
  static String loadingText;

  private static void paintTitleScreen(Graphics g) {
    // Once nextState is 2, the title is drawn again only after titleRedrawCount is set above zero.
    if(nextState == 2 && titleRedrawCount <= 0) {
      return;
    }
    // Only the overlay sprite is created here. The other two only trigger the resource being
    // opened.
    if(overlaySprite == null || menuSprite == null || cityBackdrop == null) {
      openResource("/mm", false);
      if(overlaySprite == null) {
        overlaySprite = new Sprite();
        overlaySprite.load(readResourceEntry(4, false), 0, 0);
      }
      closeResource();
    }

    g.setColor(0);
    g.fillRect(0, 0, 132, 176);

    font.drawString(screenGraphics, messages[85], 0, messages[85].length(), 66, 45, 3, false);

    screenGraphics.setClip(0, 0, 132, 176);

    overlaySprite.paintFrame(g, 0, 66, 106, 0, 0, 0);

    drawLineGradient(g, lineGradient, 66, 71);
    drawLineGradient(g, lineGradient, 66, 129);
    if(logoSprite != null) {
      logoSprite.paintFrame(g, 70, 66, 5, 0, 0, 0);
      logoSprite.paintFrame(g, 71, 66, 156, 0, 0, 0);
    }
    if(nextState != 2) {
      nextState = 2;
    }
    if(titleRedrawCount > 0) {
      titleRedrawCount = 0;
    }
  }

  private static void handleKeyPrompt() {
    if(isJustPressed(49184)) {
      showMessage(86, 5);
    }
  }

  /**
   * All lines share y, so pair 1, drawn last, covers the others where they overlap.
   */
  private static void drawLineGradient(Graphics g, int[] lines, int centerX, int y) {
    // pairs of (color, half width); the first pair is skipped
    for(int i = (lines.length >> 1) - 1; i > 0; --i) {
      g.setColor(lines[i * 2]); // color
      g.drawLine(centerX - lines[i * 2 + 1], y, centerX + lines[i * 2 + 1], y);
    }
  }

  private static void fillGradient(Graphics g, final int x, final int y, int width, int height, final int startColor, final int endColor) {
    // The red channel is not masked, so colors must fit in 24 bits.
    final int startRed = startColor >> 16;
    final int startGreen = startColor >> 8 & 0xFF;
    final int startBlue = startColor & 0xFF;
    final int endRed = endColor >> 16;
    final int endGreen = endColor >> 8 & 0xFF;
    final int endBlue = endColor & 0xFF;
    if(y + height > 176) {
      height = 176 - y;
    }
    if(x + width > 132) {
      width = 132 - x;
    }
    final int deltaRed = endRed - startRed;
    final int deltaGreen = endGreen - startGreen;
    final int deltaBlue = endBlue - startBlue;
    int red = startRed;
    int green = startGreen;
    int blue = startBlue;
    int step = 0;
    // blends towards the end color down to the middle line, then back
    for(int line = y; line < y + height; ++line) {
      if(line < 88) {
        step = line;
      }
      else if(line == 88) {
        red = endRed;
        green = endGreen;
        blue = endBlue;
        step = 0;
      }
      else {
        step = 88 - line;
      }
      g.setColor(red + deltaRed * step / 88, green + deltaGreen * step / 88,
                 blue + deltaBlue * step / 88);
      g.drawLine(x, line, x + width, line);
    }
  }

  private static void drawProgressBar(Graphics g, final int y, final int width, final int progress, final int total) {
    int value = progress;
    // Progress is clamped because loadStep ends one past loadStepCount. total must be non-zero.
    if(value > total) {
      value = total;
    }
    final int x = (132 - width) / 2;
    g.setColor(16777215);
    g.drawRect(x, y, width, 6);
    // A 99 wide bar has 95 inner pixels. Progress 6 of 11 fills 95 * 6 / 11 = 51, drawn one wider.
    final int fillWidth = (width - 2 - 2) * value / total;
    g.setColor(16711680);
    g.fillRect(x + 1 + 1, y + 1 + 1, fillWidth + 1, 3);
  }

  /**
   * Little-endian: bytes 0x34, 0x12 give 0x1234. Advances readPos by 2.
   */
  private static int readUnsignedShort(final byte[] data) {
    return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
  }

  /**
   * Reads a 16-bit length, then that many image bytes, leaving readPos after them.
   */
  private static Image readImage(final byte[] data) {
    final int length = readUnsignedShort(data);
    final Image image = Image.createImage(data, readPos, length);
    readPos += length;
    return image;
  }

  private static void drawText(final int textId, final Graphics graphics, final int x, final int y, final int anchor) {
    // textOffsets holds the end of each entry, and one separator byte is dropped. For example,
    // offsets[2] = 10 and offsets[3] = 16 give text 3 starting at byte 10, 5 bytes long. Entries
    // of length zero draw nothing.
    final int start = (textId == 0) ? 0 : (textOffsets[textId - 1] & 0xFFFF);
    final int length;
    if((length = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
      return;
    }
    graphics.setColor(16711680);
    // Ids 9 and 8 get a filled box starting 10 above y, 90x25 and 120x12, with palette 3. Other
    // text uses palette 2 and wraps at 122 pixels.
    if(textId == 9) {
      graphics.fillRect(x - 45, y - 10, 90, 25);
      font.setPalette(3);
    }
    else if(textId == 8) {
      graphics.fillRect(x - 60, y - 10, 120, 12);
      font.setPalette(3);
    }
    else {
      font.setPalette(2);
    }
    String s = new String(textData, start, length).toUpperCase();
    s = font.wrapText(s, 122);
    font.drawString(graphics, s, 0, s.length(), x, y, anchor, true);
  }

  private static void drawWrappedText(final int textId, final Graphics graphics, final int x, final int y, final int anchor, final int maxWidth) {
    final int start = (textId == 0) ? 0 : (textOffsets[textId - 1] & 0xFFFF);
    final int length;
    if((length = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
      return;
    }
    graphics.setColor(0);
    if(textId == 9) {
      graphics.fillRect(x - 45, y - 10, 90, 25);
    }
    else if(textId == 8) {
      graphics.fillRect(x - 60, y - 10, 120, 12);
    }
    String upperCase = new String(textData, start, length).toUpperCase();
    upperCase = font.wrapText(upperCase, maxWidth);
    Sprite.prepareText(upperCase, 5);
    font.drawWrapped(graphics, upperCase, 0, x, y, anchor);
  }

  private static void initIgp() {
    openResource("/dataIGP", false);
    // loadIgpProperties sets igpEnabled again from the pages found.
    igpEnabled = true;
    if(igpEnabled) {
      loadIgpProperties();
    }
    loadStepCount = 11;
  }

  private static void loadIgpProperties() {
    final String[] pageKeys = {"URL-GANG", "URL-AMAR", "URL-BRAR", "URL-ACTION", "URL-OPERATOR"};
    final String[][] listKeys = {
        {"URL-WH-AS44", "URL-WH-RSVE", "URL-WH-ASP3", "URL-WH"},
        {"URL-BS-KIKO", "URL-BS-BBRK", "URL-BS-RF07", "URL-BS"}};
    pageCount = 0;
    pages = new int[7];
    pageUrls = new String[7];
    listUrls = new String[2][];
    listEntryIds = new int[2][];
    listUrls[0] = new String[4];
    listEntryIds[0] = new int[4];
    listUrls[1] = new String[4];
    listEntryIds[1] = new int[4];
    int keyIndex = 0;
    for(int page = 0; page < 7; ++page) {
      int list = 0;
      // Pages 0, 1, 2, 5 and 6 read pageKeys in that order (keys 0 to 4); pages 3 and 4 are lists.
      // A missing or empty value still lists the page, without a URL, except page 5, which is
      // dropped. "DEL" drops the page. "NO" drops page 5 and leaves the others listed with no URL.
      if(page != -1 && page != 3 && page != 4) {
        final String appProperty;
        if((appProperty = ((MIDlet)GloftGRAW2.instance).getAppProperty(pageKeys[keyIndex++])) == null || appProperty.length() == 0) {
          pageUrls[page] = null;
          if(page != 5) {
            pages[pageCount++] = page;
            continue;
          }
          else {
            continue;
          }
        }
        pageUrls[page] = appProperty.trim();
        if(pageUrls[page].toUpperCase().compareTo("DEL") != 0) {
          if(page == 6) {
            pages[pageCount++] = page;
          }
          else if(page == 5) {
            if(pageUrls[page].toUpperCase().compareTo("NO") != 0) {
              pages[pageCount++] = page;
            }
            else {
              pageUrls[page] = null;
              continue;
            }
          }
          else {
            pages[pageCount++] = page;
          }
          if(pageUrls[page].toUpperCase().compareTo("NO") == 0) {
            pageUrls[page] = null;
          }
        }
      }
      else {
        if(page == 4) {
          list = 1;
        }
        int entryCount = 0;
        for(int j = 0; j < listKeys[list].length; ++j) {
          final String appProperty2;
          final String trim;
          // Only usable entries are packed to the front. listEntryIds keeps each entry's key
          // index, so its icon and text still match.
          if((appProperty2 = ((MIDlet)GloftGRAW2.instance).getAppProperty(listKeys[list][j])) != null && (trim = appProperty2.trim()).length() != 0 && trim.toUpperCase().compareTo("DEL") != 0 && trim.toUpperCase().compareTo("NO") != 0) {
            listUrls[list][entryCount] = trim;
            listEntryIds[list][entryCount++] = j;
          }
        }
        if(entryCount > 0) {
          pages[pageCount++] = page;
          if(page == 3) {
            firstListSize = entryCount;
          }
          if(page == 4) {
            secondListSize = entryCount;
          }
        }
      }
    }
    // Without any listed page the IGP stays disabled.
    igpEnabled = pageCount > 0;
  }

  private static void startIgp(final String text) {
    loadingText = text;
    loadStep = -1;
    igpState = 0;
    pageIndex = 0;
    currentPage = pages[0];
    scrollTop = 0;
    selectedItem = 0;
  }

  private static boolean hasPage(final int page) {
    boolean found = false;
    for(int i = 0; i < pageCount; ++i) {
      if(pages[i] == page) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Each update runs one step, from 0 through 11 (startIgp sets loadStep to -1). Steps 5 to 10 map
   * to pages 1 to 6. They are skipped when that page is not listed. Otherwise the page first gets
   * commonImages[6] as a default image, so step 3 must already have filled commonImages.
   */
  private static void loadIgpStep(final int step) {
    readPos = 0;
    final int page = step - 4;
    int listIndex = 0;
    int resourceId = 0;
    int iconCount = 0;
    if(page > 0 && page < 7) {
      if(!hasPage(page)) {
        return;
      }
      pageImages[page] = commonImages[6];
    }
    switch(step) {
      case 0:
        commonImages = new Image[8];
        pageImages = new Image[7];
        listIcons = new Image[2][];
        listIcons[0] = new Image[4];
        listIcons[1] = new Image[4];
        return;
      case 1:
        openResource("/dataIGP", true);
        return;
      case 2: {
        final byte[] data;
        // The layout is: an ignored short, the text length, the text bytes, another ignored short,
        // the entry count, then count - 1 end offsets. The last end offset is set to the text
        // length.
        readUnsignedShort(data = readResourceEntry(0, false));
        final int textLength;
        textData = new byte[textLength = readUnsignedShort(data)];
        System.arraycopy(data, readPos, textData, 0, textLength);
        readPos += textLength;
        readUnsignedShort(data);
        final int count;
        textOffsets = new short[count = data[readPos++] & 0xFF | (data[readPos++] & 0xFF) << 8];
        for(int i = 0; i < count - 1; ++i) {
          textOffsets[i] = (short)((data[readPos++] & 0xFF) + ((data[
              readPos++] & 0xFF) << 8));
        }
        textOffsets[count - 1] = (short)textLength;
        return;
      }
      case 3: {
        final byte[] data = readResourceEntry(1, false);
        for(int j = 0; j < 8; ++j) {
          commonImages[j] = readImage(data);
        }
        break;
      }
      case 4:
      case 5:
      case 6: {
        final byte[] data = readResourceEntry(2 + page, false);
        pageImages[page] = readImage(data);
        return;
      }
      case 7:
        iconCount = 3;
        resourceId = 5;
        // falls through
      case 8: {
        if(step == 8) {
          listIndex = 1;
          iconCount = 3;
          resourceId = 6;
        }
        final byte[] data = readResourceEntry(resourceId, false);
        int k;
        for(k = 0; k < iconCount; ++k) {
          listIcons[listIndex][k] = readImage(data);
        }
        // Slot 3, the entry of the last key, shares commonImages[7]. Slots 0 to 2 get their own
        // icons.
        listIcons[listIndex][k] = commonImages[7];
        return;
      }
      case 9: {
        final byte[] data = readResourceEntry(7, false);
        pageImages[5] = readImage(data);
        return;
      }
      case 12:
        closeResource();
        break;
      default:
        break;
    }
  }

  /**
   * Page images and list icons are cleared either way. With releaseAll, the arrays themselves are
   * also dropped, so step 0 must run again before reuse. Without it, the text and common images
   * stay loaded. This needs step 0 to have run, or pageImages and listIcons are null.
   */
  private static void releaseIgp(final boolean releaseAll) {
    int cleared = 0;
    if(releaseAll) {
      closeResource();
      for(int i = 0; i < 8; ++i) {
        commonImages[i] = null;
      }
      commonImages = null;
    }
    for(int j = 0; j < 7; ++j) {
      pageImages[j] = null;
    }
    if(releaseAll) {
      pageImages = null;
    }
    for(int k = 0; k < listIcons.length; ++k) {
      if(listIcons[k] != null)
           {
             for(int l = 0; l < listIcons[k].length; ++l) {
               listIcons[k][l] = null;
             }
           }
    }
    if(releaseAll) {
      listIcons = null;
    }
    if(releaseAll) {
      textOffsets = null;
      textData = null;
      loadingText = null;
    }
  }

  /**
   * Returns true when the IGP is disabled or has just closed.
   */
  private static boolean updateIgp(final int key) {
    if(!igpEnabled) {
      return true;
    }
    update:
    switch(igpState) {
      case 0:
        // The comparison uses the value before the increment. The list appears once step 11 has
        // run, leaving loadStep at 12.
        if(loadStep++ >= loadStepCount) {
          selectPage();
          igpState = 1;
          break;
        }
        loadIgpStep(loadStep);
        break;
      case 1:
        switch(key) {
          case 1:
            if(selectedItem > 0) {
              selectedItem--;
              if(selectedItem - scrollTop < 0) {
                scrollTop--;
              }
            }
            break update;
          case 2:
            // visibleItems is set while painting, so the list must be painted before the scroll
            // limit applies.
            if(selectedItem < listSize - 1) {
              selectedItem++;
              if(selectedItem - scrollTop >= visibleItems) {
                scrollTop++;
              }
            }
            break update;
          case 3:
            if(pageCount <= 1) {
              break update;
            }
            // Key 3 moves to the previous page, wrapping from the first to the last. Key 4 reaches
            // the shared code below, which advances only when no left press is still flashing.
            if(pageIndex-- == 0) {
              pageIndex = pageCount - 1;
            }
            leftArrowPressed = true;
            break;
          case 4:
            break;
          case 5: {
            // On list pages the selected entry's URL wins. Otherwise the page URL is used, which
            // can be null.
            String url = pageUrls[currentPage];
            if(isListPage) {
              url = listUrls[listType][selectedItem];
            }
            selectedUrl = url;
            break update;
          }
          case 6:
            // The next update releases everything and returns true, ending the IGP.
            igpState = 3;
            break update;
          default:
            break update;
        }
        // page change to the left or right
        if(pageCount <= 1) {
          break;
        }
        if(!leftArrowPressed) {
          if(pageIndex++ == pageCount - 1) {
            pageIndex = 0;
          }
          rightArrowPressed = true;
        }
        scrollTop = 0;
        selectedItem = 0;
        selectPage();
        break;
      case 3:
        releaseIgp(true);
        return true;
      default:
        break;
    }
    return false;
  }

  private static void selectPage() {
    currentPage = pages[pageIndex];
    isListPage = (currentPage == 3 || currentPage == 4);
    hasPageUrl = (pageUrls[currentPage] != null);
    if(currentPage == 3) {
      listType = 0;
      listSize = firstListSize;
      listTextBase = 10;
      isListPage = true;
    }
    if(currentPage == 4) {
      listType = 1;
      listSize = secondListSize;
      listTextBase = 14;
      isListPage = true;
    }
    showSelectKey = (hasPageUrl || isListPage);
    promptTextId = 8;
    if(currentPage < 3) {
      promptTextId = 9;
    }
    promptBoxWidth = promptWidth + 4;
    // The box takes the prompt text size, 4 wider. It is centered on pages 0 to 2 and sits 15
    // pixels above the bottom on later pages.
    promptBoxHeight = (promptHeight - 2 + 2);
    promptBoxX = 66 - promptBoxWidth / 2;
    promptBoxY = 88 - promptBoxHeight / 2;
    if(currentPage >= 3) {
      promptBoxY = 176 - promptBoxHeight - 15;
    }
  }

  private static void paintIgp(final Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    if(!igpEnabled) {
      return;
    }
    switch(igpState) {
      case 0:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawProgressBar(graphics, 88, 99, loadStep, loadStepCount);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(0, 1, 0));
        graphics.drawString(loadingText, 66, 83, 33);
        return;
      case 1: {
        int topColor = 0;
        int bottomColor = 250;
        if(currentPage == 5) {
          topColor = 2031616;
          bottomColor = 9044224;
        }
        fillGradient(graphics, 0, 0, 132, 176, topColor, bottomColor);
        graphics.drawImage(commonImages[4], 2, 174, 36);
        if(showSelectKey) {
          graphics.drawImage(commonImages[5], 130, 174, 40);
        }
        int imageY = 0;
        int textY = 0;
        int textAnchor = 17;
        final boolean hasImage = pageImages[currentPage] != null;
        if(currentPage == 0 || currentPage == 1 || currentPage == 2) {
          imageY = 5;
          // The text sits below the middle by half of 5 plus the image height.
          textY = 88 + (5 + pageImages[currentPage].getHeight()) / 2;
          textAnchor = 3;
        }
        if(currentPage == 5) {
          imageY = 0;
          textY = 88;
          textAnchor = 3;
        }
        else if(currentPage == 6) {
          imageY = 2;
          textY = 27;
          drawText(7, graphics, 66, 88, 3);
        }
        else if(isListPage) {
          imageY = 2;
          textY = 27;
        }
        if(hasImage) {
          graphics.drawImage(pageImages[currentPage], 66, imageY, 17);
        }
        int spacing = 0;
        drawText(currentPage, graphics, 66, textY + 10, textAnchor);
        if(isListPage) {
          // The row height is the larger of two text lines and the first entry's icon height, plus
          // 10. At most four rows show. With four, the block moves down by half the header height.
          final int rowHeight = Math.max(2 * fontHeight, listIcons[listType][listEntryIds[listType][0]].getHeight()) + 2 + 8;
          visibleItems = Math.min(listSize, 4);
          int listY = (176 - visibleItems * rowHeight) / 2;
          if(visibleItems > 3) {
            listY += (textY + fontHeight) / 2;
          }
          int arrowGap = 0;
          if(visibleItems < listSize) {
            if(selectedItem > 0) {
              drawArrow(graphics, 66, listY - 8, 16, 65535, true, false);
            }
            if(selectedItem < listSize - 1) {
              drawArrow(graphics, 66, listY + visibleItems * rowHeight + 8, 16, 65535, true, true);
            }
          }
          int rowY = listY;
          for(int item = scrollTop; item < scrollTop + visibleItems; ++item) {
            final int entryId = listEntryIds[listType][item];
            final int centerY = rowY + rowHeight / 2;
            graphics.drawImage(listIcons[listType][entryId], 20, centerY, 6);
            drawWrappedText(listTextBase + entryId, graphics,
              20 + listIcons[listType][entryId].getWidth() + 1, centerY - 1 + 6, 6, 75);
            rowY = centerY + rowHeight / 2;
          }
          final int row = selectedItem - scrollTop;
          final int frameHeight = rowHeight - 2;
          final int frameY = listY + rowHeight * row + row * -1 + 1;
          graphics.setColor(16711680);
          graphics.drawRect(19, frameY, 94, frameHeight);
        }
        // blinking prompt box
        if(hasPageUrl && System.currentTimeMillis() % 1000L > 500L) {
          graphics.setColor(16711680);
          graphics.fillRect(promptBoxX, promptBoxY, promptBoxWidth, promptBoxHeight);
          drawText(promptTextId, graphics, 66, promptBoxY - 1 + 0, 17);
        }
        if(pageCount <= 1) {
          return;
        }
        // ms / 50 % 14 runs 0 to 13. So the offset swings from 4 down to -3 and back, with a
        // period of 700 ms.
        final int bounce = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
        int leftImage = 1;
        int rightImage = 3;
        if(leftArrowPressed) {
          leftImage = 0;
          arrowFlashTicks++;
        }
        graphics.drawImage(commonImages[leftImage], 2 + bounce, 88, 6);
        if(rightArrowPressed) {
          rightImage = 2;
          arrowFlashTicks++;
        }
        graphics.drawImage(commonImages[rightImage], 130 - bounce, 88, 10);
        // A pressed arrow keeps its highlighted image for five paints before both flags reset.
        if(arrowFlashTicks > 4) {
          leftArrowPressed = false;
          rightArrowPressed = false;
          arrowFlashTicks = 0;
        }
        break;
      }
      default:
        break;
    }
  }

  private static void drawArrow(final Graphics g, final int x, final int y, int size, final int color, final boolean vertical,
                                 final boolean reversed) {
    final int direction = reversed ? -1 : 1;
    // An odd size keeps the apex centered. 16 becomes 15, with half width 7.
    if(size % 2 == 0) {
      --size;
    }
    // white outline first, then the colored inner triangle
    g.setColor(16777215);
    if(vertical) {
      g.fillTriangle(x, y, x - (size >> 1), y + direction * (size >> 1), x + (size >> 1), y + direction * (size >> 1));
    }
    else {
      g.fillTriangle(x, y, x - direction * (size >> 1), y - (size >> 1), x - direction * (size >> 1), y + (size >> 1));
    }
    g.setColor(color);
    if(vertical) {
      g.fillTriangle(x, y + direction, x - (size >> 1) + 2, y + direction * (size >> 1) - direction, x + (size >> 1) - 2,
                     y + direction * (size >> 1) - direction);
      return;
    }
    g.fillTriangle(x - direction, y, x - direction * (size >> 1) + direction, y - (size >> 1) + 2, x - direction * (size >> 1) + direction,
                   y + (size >> 1) - 2);
  }
}
