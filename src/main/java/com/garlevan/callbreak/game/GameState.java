package com.garlevan.callbreak.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;

import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.SettingsActivity;
import com.garlevan.callbreak.sprites.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by the game screens: the game's scores and progress, the layout, the sounds, the
 * card back and the paints. One instance per app, held by GameView.
 */
public class GameState {

    public HandLayout layout;

    /** One int[4] of round scores per finished hand, in tenths. */
    public List<int[]> scores;
    public Map<Integer, List<int[]>> playerPositions;
    /** Cards played this hand, per suit, highest first. */
    public Map<Integer, List<Card>> playedCardsBySuit;
    /** Hands finished in this game. */
    public int handsPlayed;
    /** Hands in a game, the rounds setting. */
    public int handsPerGame;
    /** The seat that leads the current hand. */
    public int handLeader;

    public int gameId;
    public int startPlayer;
    public int roundIndex;
    public Map<Integer, Integer> savedTricksWon;
    public List<Card> savedTricks;

    public boolean soundEnabled = true;
    public SoundPool soundPool;
    public int playSoundId, matchSoundId, gameWonSoundId, gameLoseSoundId;

    public Bitmap cardBack;
    public Paint boldPaint, grayPaint, smallPaint, blackPaint;

    public GameState() {
        resetGame();
    }

    /**
     * Starts a new game of the saved number of rounds.
     */
    public void resetGame() {
        scores = new ArrayList<int[]>();
        playerPositions = new HashMap<Integer, List<int[]>>();
        playedCardsBySuit = new HashMap<Integer, List<Card>>();
        handsPlayed = 0;
        handLeader = 0;
        handsPerGame = Prefs.getInteger(AppUtils.getContext(), SettingsActivity.roundsKey, 9);
    }

    public void setSoundOn(boolean soundOn) {
        soundEnabled = soundOn;
    }

    public void loadSounds() {
        Context context = AppUtils.getContext();
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        playSoundId = soundPool.load(context, R.raw.play, 1);
        matchSoundId = soundPool.load(context, R.raw.match, 1);
        gameWonSoundId = soundPool.load(context, R.raw.game_won, 1);
        gameLoseSoundId = soundPool.load(context, R.raw.game_lose, 1);
    }

    /** Drawable names of the card backs; the first is the default. */
    public List<String> getCardBackNames() {
        return Arrays.asList("card_back", "card_back_red");
    }

    /** Drawable names of the backgrounds; the first is the default. */
    public List<String> getBackgroundNames() {
        return Arrays.asList("blue", "green");
    }

    public void setCardBack(String name) {
        Prefs.putString(AppUtils.getContext(), "card_back", name);
        cardBack = AppUtils.loadBitmap(name, "drawable", layout.cardWidth, layout.cardHeight);
    }

    public void setBackground(String name) {
        Prefs.putString(AppUtils.getContext(), "background", name);
    }
}
