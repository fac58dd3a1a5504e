public final class CameraController {

  static final void loadLevel(int level) {
    GameUtil.setState(2);
    GameState.groupVisited = false;
    // Key of this level within the current world, stored in the visited list
    int groupRef = (GameState.worldIndex << 8) + level + 1;
    // Slots are filled from the front, so the scan stops at the first empty (zero) slot.
    for (int i = 0; i < 128 && GameState.visitedGroups[i] != 0 && !GameState.groupVisited; i++) {
      if (groupRef == GameState.visitedGroups[i]) {
        GameState.groupVisited = true;
      }
    }
    if (!GameState.groupVisited) {
      int j = 0;
      while (j < 128 && GameState.visitedGroups[j] != 0) {
        j++;
      }
      // When all 128 slots are taken, the level is not recorded and will read as unvisited next
      // time.
      if (j < 128) {
        GameState.visitedGroups[j] = (short) groupRef;
      }
    }
    if (GameState.cameraTarget == null) {
      GameState.cameraTarget = Sprite2.player;
    }
    GameState.cameraTarget = null;
    GameState.groupData = null;
    Sprite2.scrollX = 0;
    Sprite2.scrollY = 0;
    int accum = 0;
    // Objects of all levels sit back to back. With sizes {3,5,2}, level 2 starts at 8 and loads
    // objects 8 and 9.
    for (int i = 0; i < level; i++) {
      accum += GameState.groupSizes[i];
    }
    GameState.groupStart = accum;
    GameState.groupCount = GameState.groupSizes[level];
    for (int offset = 0; offset < GameState.groupCount; offset++) {
      loadObject(GameState.groupStart + offset, false);
    }
  }

  private static final void resetCamera() {
    // A zone of -1 turns off zone clamping.
    GameState.cameraZone = -1;
    GameState.cameraX = 0;
    GameState.cameraY = 0;
    GameState.cameraTargetX = 0;
    GameState.cameraTargetY = 0;
    GameState.cameraDeltaX = 0;
    GameState.cameraDeltaY = 0;
    GameState.cameraTarget = null;
  }

  // Nearest room holding the player, preferring room type 0, then 1, then 2; -1 if none
  private static final int findRoomIndex() {
    int bestIdx = -1;
    int bestDist = -1;
    for (int i = 0; i < Sprite2.roomCount; i++) {
      int dist = GameUtil.distance(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.x, Sprite2.player.y);
      int cat = Sprite2.roomType[i];
      // Bounds are inclusive: the player must lie within 3840 by 4352 units from the room corner.
      // On equal distance, the earlier room wins because the test uses a strict <.
      if (((bestIdx == -1) || (dist < bestDist)) && (cat == 0) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.x) && (Sprite2.roomX[i] <= Sprite2.player.x)
          && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.y) && (Sprite2.roomY[i] <= Sprite2.player.y)) {
        bestIdx = i;
        bestDist = dist;
      }
    }
    int chosen = bestIdx;
    if (bestIdx == -1) {
      int secondBestIdx = -1;
      int secondBestDist = -1;
      for (int i = 0; i < Sprite2.roomCount; i++) {
        int dist = GameUtil.distance(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.x, Sprite2.player.y);
        int cat = Sprite2.roomType[i];
        if (((secondBestIdx == -1) || (dist < secondBestDist)) && (cat == 1) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.x) && (Sprite2.roomX[i] <= Sprite2.player.x)
            && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.y) && (Sprite2.roomY[i] <= Sprite2.player.y)) {
          secondBestIdx = i;
          secondBestDist = dist;
        }
      }
      chosen = secondBestIdx;
      if (secondBestIdx == -1) {
        int thirdBestIdx = -1;
        int thirdBestDist = -1;
        for (int i = 0; i < Sprite2.roomCount; i++) {
          int dist = GameUtil.distance(Sprite2.roomCenterX[i], Sprite2.roomCenterY[i], Sprite2.player.x, Sprite2.player.y);
          int cat = Sprite2.roomType[i];
          if (((thirdBestIdx == -1) || (dist < thirdBestDist)) && (cat == 2) && ((Sprite2.roomX[i] + 3840) >= Sprite2.player.x) && (Sprite2.roomX[i] <= Sprite2.player.x)
              && ((Sprite2.roomY[i] + 4352) >= Sprite2.player.y) && (Sprite2.roomY[i] <= Sprite2.player.y)) {
            thirdBestIdx = i;
            thirdBestDist = dist;
          }
        }
        chosen = thirdBestIdx;
      }
    }
    return chosen;
  }

  /**
   * Clearing these flags consumes any pending recenter or forced update.
   */
  private static final void setCamera(int x, int y) {
    GameState.cameraX = x;
    GameState.cameraY = y;
    GameState.cameraSnap = 0;
    GameState.cameraRecenter = 0;
    GameState.cameraMoving = 0;
    GameState.cameraForceUpdate = 0;
  }

  static final void updateCamera() {
    // This runs in every state except 2 and 3, unless an update is forced.
    if ((GameState.gameState[0] != 2) && (GameState.gameState[0] != 3) || (GameState.cameraForceUpdate != 0)) {
      GameState.cameraForceUpdate = 0;
      // Camera positions are negated map offsets, so 0 is the left or top edge. With mapWidth 40,
      // 15 screen tiles and a margin of 1, the limit is -(24 << 4) = -384, at 16 units per tile.
      int camStartX = -((GameState.mapWidth - GameState.screenTilesX - GameState.marginTilesX) << 4);
      int camStartY = -((GameState.mapHeight - GameState.screenTilesY - GameState.marginTilesY) << 4);
      if ((GameState.cameraRecenter == 1) && (GameState.gameState[0] != 1)) {
        if (Sprite2.roomCount >= 1) {
          GameState.cameraRoomIndex = findRoomIndex();
          if (GameState.cameraRoomIndex != -1) {
            GameState.cameraTargetX = -1 * Sprite2.roomX[GameState.cameraRoomIndex];
            GameState.cameraTargetY = -1 * Sprite2.roomY[GameState.cameraRoomIndex];
            GameState.cameraTargetY += (24 << 4);
          } else {
            centerOn(Sprite2.player);
          }
        } else {
          centerOn(Sprite2.player);
        }
        // The pending shift is applied once, and only when no room was chosen, then cleared.
        if (GameState.cameraRoomIndex == -1) {
          GameState.cameraTargetX += GameState.cameraShiftX;
          GameState.cameraTargetY += GameState.cameraShiftY;
          GameState.cameraShiftX = 0;
          GameState.cameraShiftY = 0;
        }
      }
      GameState.cameraRecenter = 0;
      GameState.cameraMoving = 1;
      // Zone limits are negated to match camera signs, so zoneMin caps the upper end and zoneMax
      // the lower.
      if (((GameState.gameState[0] == 0) || (GameState.gameState[0] == 4) || (GameState.gameState[0] == 5)) && (GameState.cameraZone >= 0)) {
        if (GameState.cameraTargetX > -Sprite2.zoneMinX[GameState.cameraZone]) {
          GameState.cameraTargetX = -Sprite2.zoneMinX[GameState.cameraZone];
        }
        if (GameState.cameraTargetX < -Sprite2.zoneMaxX[GameState.cameraZone]) {
          GameState.cameraTargetX = -Sprite2.zoneMaxX[GameState.cameraZone];
        }
        if (GameState.cameraTargetY > -Sprite2.zoneMinY[GameState.cameraZone]) {
          GameState.cameraTargetY = -Sprite2.zoneMinY[GameState.cameraZone];
        }
        if (GameState.cameraTargetY < -Sprite2.zoneMaxY[GameState.cameraZone]) {
          GameState.cameraTargetY = -Sprite2.zoneMaxY[GameState.cameraZone];
        }
      }
      if (GameState.cameraX > 0) {
        GameState.cameraX = 0;
      }
      if (GameState.cameraX < camStartX) {
        GameState.cameraX = camStartX;
      }
      if (GameState.cameraY < camStartY) {
        GameState.cameraY = camStartY;
      }
      // cameraMoving was set just above, so the camera always jumps to the target here. setCamera
      // then clears the flag.
      if (GameState.cameraMoving == 1) {
        snapCamera();
      }
      if ((GameState.cameraX + 1 == GameState.cameraTargetX) || (GameState.cameraX == GameState.cameraTargetX)) {
        if ((GameState.cameraY + 1 == GameState.cameraTargetY) || (GameState.cameraY == GameState.cameraTargetY)) {
          GameState.cameraMoving = 0;
        }
      }
      if (GameState.cameraSnap == 1) {
        setCamera(GameState.cameraTargetX, GameState.cameraTargetY);
      }
    }
  }

  private static final void snapCamera() {
    setCamera(GameState.cameraTargetX, GameState.cameraTargetY);
  }

  private static final void centerOn(Sprite2 s) {
    if (s == null) {
      return;
    }
    // Puts the sprite at screen centre, plus cameraYOffsetTiles rows. With 15 tiles, sprite x 500
    // gives -500 + 112 = -388.
    GameState.cameraX = -s.x + ((GameState.screenTilesX / 2) << 4);
    GameState.cameraY = -s.y + (((GameState.screenTilesY / 2) + GameState.cameraYOffsetTiles) << 4);
    int camStartX = -((GameState.mapWidth - GameState.screenTilesX - GameState.marginTilesX) << 4);
    int camStartY = -((GameState.mapHeight - GameState.screenTilesY - GameState.marginTilesY) << 4);
    if (((GameState.gameState[0] == 0) || (GameState.gameState[0] == 4) || (GameState.gameState[0] == 5)) && (GameState.cameraZone >= 0)) {
      if (GameState.cameraX > -Sprite2.zoneMinX[GameState.cameraZone]) {
        GameState.cameraX = -Sprite2.zoneMinX[GameState.cameraZone];
      }
      if (GameState.cameraX < -Sprite2.zoneMaxX[GameState.cameraZone]) {
        GameState.cameraX = -Sprite2.zoneMaxX[GameState.cameraZone];
      }
      if (GameState.cameraY > -Sprite2.zoneMinY[GameState.cameraZone]) {
        GameState.cameraY = -Sprite2.zoneMinY[GameState.cameraZone];
      }
      if (GameState.cameraY < -Sprite2.zoneMaxY[GameState.cameraZone]) {
        GameState.cameraY = -Sprite2.zoneMaxY[GameState.cameraZone];
      }
    }
    if (GameState.cameraX > 0) {
      GameState.cameraX = 0;
    }
    if (GameState.cameraX < camStartX) {
      GameState.cameraX = camStartX;
    }
    if (GameState.cameraY < camStartY) {
      GameState.cameraY = camStartY;
    }
    // The target matches the position, so no further motion follows.
    GameState.cameraTargetX = GameState.cameraX;
    GameState.cameraTargetY = GameState.cameraY;
  }
}
