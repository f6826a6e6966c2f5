/*
 * Runs a four-seat trick-taking card game on a drawing surface: update plays one whole hand on its
 * loop thread, drawFrame paints the current state, and onRelease and submitBid pass the human's
 * taps and bid back to the players. The static setupLayout builds the 52-card deck and a shared
 * GameState holding layout, bitmaps, paints, sounds, scores and played cards by suit. It must run
 * before any view is constructed, because initGame reads handLeader from that holder. Seat 0 is
 * the human and seats 1 to 3 are bots, and the human's answers travel through three WaitSlot
 * objects that the handlers fill and notify. After the last trick the round score is stored and
 * the stats screen replaces the activity, while saveGame and loadGame keep progress in preferences
 * as delimited strings.
 */
package com.garlevan.callbreak.gameplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.garlevan.callbreak.GameActivity;
import com.garlevan.callbreak.GameStatsActivity;
import com.garlevan.callbreak.R;
import com.garlevan.callbreak.SettingsActivity;
import com.garlevan.callbreak.Prefs;
import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.Animations;
import com.garlevan.callbreak.game.CardPlacement;
import com.garlevan.callbreak.game.GameState;
import com.garlevan.callbreak.game.GameSurfaceView;
import com.garlevan.callbreak.game.HandLayout;
import com.garlevan.callbreak.sprites.BitmapSprite;
import com.garlevan.callbreak.sprites.Card;
import com.garlevan.callbreak.gameplay.player.AbstractPlayer;
import com.garlevan.callbreak.gameplay.player.BotPlayer;
import com.garlevan.callbreak.gameplay.player.HumanPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameView extends GameSurfaceView {
	/**
	 * Shared across every GameView; it stays null until initHolder or setupLayout runs, and
	 * setupLayout replaces it, dropping earlier scores.
	 */
	private static GameState gameHolder;
	/**
	 * Indexed by seat: drawFrame treats seat 1 as left, 2 as top and 3 as right, and trick order
	 * walks seats with (leader + j) % 4.
	 */
	protected List<AbstractPlayer> players;
	protected List<String> playerNames;

	/**
	 * Compared with each card's suit in trickWinnerIndex, and reset to this value at the start of
	 * every hand in update.
	 */
	protected int trumpSuit = 4;
	/**
	 * Cards of the trick being played; drawFrame paints them, and update clears the list once they
	 * have slid to the winner.
	 */
	protected List<Card> trickCards = new ArrayList<Card>();
	protected List<BitmapSprite> overlays = new ArrayList<BitmapSprite>();

	private String displayText = null;

	/**
	 * Seat that plays first in the current trick; update moves it to each trick's winner.
	 */
	protected int leader;
	protected Map<Integer,Integer> tricksWon;
	/**
	 * Stays empty until each seat bids, so drawFrame skips that seat's score box while its entry
	 * is null.
	 */
	protected Map<Integer,Integer> bids;

	private boolean started = false;
	private boolean dealing = false;

    private Card movingCard = null;
	/**
	 * Static and shared by all views; setupLayout rebuilds it, and shuffleDeck reorders it in
	 * place before each deal.
	 */
	protected static List<Card> deck = new ArrayList<Card>();

	/**
	 * The next three slots carry the human's answers; initGame creates all three not ready, so
	 * taps are ignored until a slot is marked ready.
	 */
	protected WaitSlot cardPlayResponse;
	protected WaitSlot cardReturnResponse;
	protected WaitSlot handsBidResponse;

	protected Activity activity;


	public GameView(Context context) {
		super(context);
		init(context);
	}
	
	public GameView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init(context);
		setBackgroundColor(Color.TRANSPARENT);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        try {
            byte[] chunk=new byte[12*1024*1024];
            Log.e("size", "" + chunk.length);
            System.gc();
        } catch (Throwable e) {
            e.printStackTrace();
        }

	}

    public static void initHolder() {
        gameHolder = new GameState();
    }

	/**
	 * Runs initGame before storing the activity, so the holder must already exist; the context
	 * must be an Activity or the cast throws.
	 */
	private void init(Context context) {
		initGame();
		activity = (Activity) context;
	}

    /**
     * Keeps each suit's list sorted after every add, in reverse of the card's natural order, so
     * index 0 is the card that sorts highest in that suit.
     */
    protected static void recordPlayedCard(Card card) {
        List<Card> played = getGameHolder().playedCardsBySuit.get(card.getSuit());
        if (played == null) {
            played = new ArrayList<Card>();
            getGameHolder().playedCardsBySuit.put(card.getSuit(), played);
        }
        played.add(card);
        Collections.sort(played, Collections.reverseOrder());
    }

	public static void reloadGraphics() {
		getGameHolder().resetGame();
	}
	/**
	 * Builds four runs of thirteen card ids, 52 cards in all, then a new holder sized to the
	 * screen; bitmaps are scaled to the layout's card size, so this must come after
	 * HandLayout.create.
	 */
	public static void setupLayout(int screenW, int screenH) {
		deck = new ArrayList<Card>();
		for (int i = 102; i <= 114; i++) {
			deck.add(new Card(i));
		}
		for (int i = 202; i <= 214; i++) {
			deck.add(new Card(i));
		}
		for (int i = 302; i <= 314; i++) {
			deck.add(new Card(i));
		}
		for (int i = 402; i <= 414; i++) {
			deck.add(new Card(i));
		}

        initHolder();
		getGameHolder().layout = HandLayout.create(screenW, screenH);
        getGameHolder().loadSounds();
        AppUtils.verifyPackage();
		// The card back is read from preferences, so a changed setting takes effect the next time
		// this method runs.
		String code = Prefs.getString(AppUtils.getContext(), "card_back", "card_back");
		getGameHolder().cardBack = AppUtils.loadBitmap(code, "drawable", getGameHolder().layout.cardWidth, getGameHolder().layout.cardHeight);
		for (Card card : deck) {
			card.loadBitmap(getGameHolder().layout.cardWidth, getGameHolder().layout.cardHeight);
		}
        getGameHolder().boldPaint = AppUtils.createWhitePaint();
        getGameHolder().grayPaint = AppUtils.createBoldPaint();
        getGameHolder().smallPaint = AppUtils.createGrayPaint();
        getGameHolder().blackPaint = AppUtils.createTextPaint();

	}

	/**
	 * Searches only the human's hand and returns the first card in list order whose bounds hold
	 * the point, so where cards overlap the earlier one wins; it returns null on a miss.
	 */
	private Card findCardAt(int x, int y) {
		Card selected = null;
		for (Card card : players.get(0).getHand()) {
			if (card.contains(x, y)) {
				selected = card;
				break;
			}
		}
		return selected;
	}

	public static GameState getGameHolder() {
		return gameHolder;
	}

    public static Map<Integer, List<Card>> getSuitToPlayedCards() {
        return getGameHolder().playedCardsBySuit;
    }

	/**
	 * Scores each card as its rank, plus 20 if it is trump, or -1 if it neither follows the led
	 * suit nor is trump; the returned index is a position in the trick, not a seat. For example, a
	 * lead of rank 10, a follow of 12, a trump of rank 3 worth 23 and an off-suit card worth -1
	 * gives index 2.
	 */
	protected int trickWinnerIndex(List<Card> trick) {
		Card card0 = trick.get(0);
		Card card1 = trick.get(1);
		Card card2 = trick.get(2);
		Card card3 = trick.get(3);
		int value0 = card0.getRank();
		int value1 = card1.getRank();
		int value2 = card2.getRank();
		int value3 = card3.getRank();
		
		if (card0.getSuit() == trumpSuit) {
			value0 += 20;
		}

		if (card1.getSuit() == trumpSuit) {
			value1 += 20;
		} else if (card1.getSuit() != card0.getSuit()) {
			value1 = -1;
		}
		if (card2.getSuit() == trumpSuit) {
			value2 += 20;
		} else if (card2.getSuit() != card0.getSuit()) {
			value2 = -1;
		}
		if (card3.getSuit() == trumpSuit) {
			value3 += 20;
		} else if (card3.getSuit() != card0.getSuit()) {
			value3 = -1;
		}
		
		// Strict comparisons: when values are equal, the branch falls through to a later card.
		if (value0 > value1 && value0 > value2 && value0 > value3) {
			return 0;
		} else if (value1 > value2 && value1 > value3) {
			return 1;
		} else if (value2 > value3) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Checks readiness both before and inside the lock, so only the first of two racing calls
	 * stores a bid; clearing ready stops a repeated tap from replacing the value.
	 */
	public void submitBid(int bid) {
		if (handsBidResponse.isReady()) {
			synchronized (handsBidResponse) {
				if (handsBidResponse.isReady()) {
					handsBidResponse.setReady(false);
					handsBidResponse.setValue(bid);
					// Wakes any thread waiting on this slot's monitor; notifyAll is legal here
					// only because the block holds that monitor.
					handsBidResponse.notifyAll();
				}
			}
		}
	}

	@Override
	public void drawFrame(Canvas canvas) {
		// Clears to transparent because the surface sits on top of the window with a transparent
		// format.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// During a deal, a card back drawn at the last deck card's position stands for the
		// remaining stack, and the card in flight is drawn over it.
		if (dealing && movingCard != null) {
            Card lastCard = deck.get(deck.size() - 1);
			canvas.drawBitmap(getGameHolder().cardBack, lastCard.getX(), lastCard.getY(), null);
            movingCard.draw(canvas);
		}
		if (displayText != null && !displayText.equals("")) {
			int displayTextWidth = AppUtils.getTextWidth(getGameHolder().blackPaint, displayText);
			int displayTextY = (int) (getScreenH() - getGameHolder().layout.cardHeight - (5f * getGameHolder().layout.scale));
			canvas.drawText(displayText, getGameHolder().layout.textX - displayTextWidth / 2, displayTextY, getGameHolder().blackPaint);
		}

		for (BitmapSprite overlay : overlays) {
			overlay.draw(canvas);
		}

        // Hands are laid out again each frame, so positions follow hand sizes as cards are dealt
        // and played.
        for(int i=0;i<players.size();i++) {
            AbstractPlayer player=players.get(i);
            player.layoutHand(i, getGameHolder().layout);
        }


		for (Card card : players.get(0).getHand()) {
			card.draw(canvas);
		}
		// Each opponent's hand is shown as a single card back at the position of its first card;
		// an empty hand draws nothing.
		if (players.get(1).getHand().size() > 0) {
            Card firstCard = players.get(1).getHand().get(0);
			canvas.drawBitmap(getGameHolder().cardBack, firstCard.getX(), firstCard.getY(), null);
		}
		if (players.get(2).getHand().size() > 0) {
            Card firstCard = players.get(2).getHand().get(0);
			canvas.drawBitmap(getGameHolder().cardBack, firstCard.getX(), firstCard.getY(), null);
		}
		if (players.get(3).getHand().size() > 0) {
            Card firstCard = players.get(3).getHand().get(0);
			canvas.drawBitmap(getGameHolder().cardBack, firstCard.getX(), firstCard.getY(), null);
		}

		for (Card card : trickCards) {
            card.draw(canvas);
		}

		// Never assigned here, so this draw runs only if other code sets the field.
		if (selectedCard != null) {
			selectedCard.draw(canvas);
		}
		
		int bidWonTextY = getGameHolder().layout.rowY - (int) (7f * getGameHolder().layout.scale);
		int topYTextY = getGameHolder().layout.topY + getGameHolder().layout.cardHeight / 2;
		int leftXTextX = getGameHolder().layout.leftX;
		int rightXTextX = getScreenW() - getGameHolder().layout.leftX - getGameHolder().layout.cardWidth;

		// Text reads tricks won over bid, so a seat that bid 4 and took 2 shows "2/4".
		String bottomText = String.valueOf(tricksWon.get(0)) + "/" + String.valueOf(bids.get(0));
		String leftText = String.valueOf(tricksWon.get(1)) + "/" + String.valueOf(bids.get(1));
		String topText = String.valueOf(tricksWon.get(2)) + "/" + String.valueOf(bids.get(2));
		String rightText = String.valueOf(tricksWon.get(3)) + "/" + String.valueOf(bids.get(3));

		Paint paint = getGameHolder().smallPaint;
		int padding = (int) (5f * getGameHolder().layout.scale);
		// A filled box, padded by 5 scaled pixels, is drawn behind each score so the text stays
		// readable over the table.
		if (bids.get(0) != null) {
			int textX = (getScreenW() - AppUtils.getTextWidth(getGameHolder().boldPaint, bottomText)) / 2;
			int textY = getScreenH() - (int) (8f * getGameHolder().layout.scale);
			int textW = AppUtils.getTextWidth(getGameHolder().boldPaint, bottomText);
			canvas.drawRect(textX - padding, textY - AppUtils.getTextHeight(getGameHolder().boldPaint, bottomText) - padding, textW + textX + padding, textY + padding, paint);
			canvas.drawText(bottomText, textX, textY, getGameHolder().boldPaint);
		}
		if (showsPlayerNames()){
			int nameHeight = AppUtils.getTextHeight(getGameHolder().grayPaint, playerNames.get(0).toUpperCase());
			int leftNameHalfWidth = AppUtils.getTextWidth(getGameHolder().grayPaint, playerNames.get(1))/2;
			int topNameHalfWidth = AppUtils.getTextWidth(getGameHolder().grayPaint, playerNames.get(2))/2;
			int rightNameHalfWidth = AppUtils.getTextWidth(getGameHolder().grayPaint, playerNames.get(3))/2;
			HandLayout layout = getGameHolder().layout;
            canvas.drawText(playerNames.get(1), layout.leftX + layout.cardWidth/2 - leftNameHalfWidth, layout.rowY + layout.cardHeight +3*layout.scale + nameHeight, getGameHolder().grayPaint);
			canvas.drawText(playerNames.get(2), layout.topX + layout.cardWidth/2 - topNameHalfWidth, layout.topY + layout.cardHeight +3*layout.scale + nameHeight, getGameHolder().grayPaint);
			canvas.drawText(playerNames.get(3), layout.farRightX - layout.cardWidth - layout.leftX + layout.cardWidth/2 - rightNameHalfWidth, layout.rowY + layout.cardHeight + 3*layout.scale + nameHeight, getGameHolder().grayPaint);
		}

		if (bids.get(1) != null) {
			int textX = leftXTextX + (getGameHolder().layout.cardWidth - AppUtils.getTextWidth(getGameHolder().boldPaint, leftText)) / 2;
			int textY = bidWonTextY;
			int textW = AppUtils.getTextWidth(getGameHolder().boldPaint, leftText);
			canvas.drawRect(textX - padding, textY - AppUtils.getTextHeight(getGameHolder().boldPaint, leftText) - padding, textW + textX + padding, textY + padding, paint);
			canvas.drawText(leftText, textX, textY, getGameHolder().boldPaint);
		}
		if (bids.get(2) != null) {
			// The top seat's score is placed right of center, past half a card width plus 6 scaled
			// pixels, so it sits beside the top seat's card.
			int textX = (int) ((getScreenW() + getGameHolder().layout.cardWidth + (12f * getGameHolder().layout.scale)) / 2);
			int textY = topYTextY + AppUtils.getTextHeight(getGameHolder().boldPaint, topText) / 2;
			int textW = AppUtils.getTextWidth(getGameHolder().boldPaint, topText);
			canvas.drawRect(textX - padding, textY - AppUtils.getTextHeight(getGameHolder().boldPaint, topText) - padding, textW + textX + padding, textY + padding, paint);
			canvas.drawText(topText, textX, textY, getGameHolder().boldPaint);
		}
		if (bids.get(3) != null) {
			int textX = rightXTextX + (getGameHolder().layout.cardWidth - AppUtils.getTextWidth(getGameHolder().boldPaint, rightText)) / 2;
			int textY = bidWonTextY;
			int textW = AppUtils.getTextWidth(getGameHolder().boldPaint, rightText);
			canvas.drawRect(textX - padding, textY - AppUtils.getTextHeight(getGameHolder().boldPaint, rightText) - padding, textW + textX + padding, textY + padding, paint);
			canvas.drawText(rightText, textX, textY, getGameHolder().boldPaint);
		}
	}


	
	@Override
	public boolean onRelease(int x, int y) {
		if (cardPlayResponse.isReady()) {
			synchronized (cardPlayResponse) {
				if (cardPlayResponse.isReady()) {
					Card selected = findCardAt(x, y);
					if (selected != null) {
						cardPlayResponse.setReady(false);
						cardPlayResponse.setValue(selected);
						cardPlayResponse.notifyAll();
					}
				}
			}
		}
		if (cardReturnResponse.isReady()) {
			synchronized (cardReturnResponse) {
				if (cardReturnResponse.isReady()) {
					Card selected = findCardAt(x, y);
					if (selected != null) {
						cardReturnResponse.setReady(false);
						cardReturnResponse.setValue(selected);
						cardReturnResponse.notifyAll();
					}
				}
			}
		}		
		return true;
	}

	@Override
	public void onSizeChanged(int w, int h) {
		
	}
	
	/**
	 * Returns the table spot where a seat's played card comes to rest; an index outside 0 to 3
	 * gives (0, 0).
	 */
	protected int[] getPlayedCardPosition(int index) {
		int[] position = new int[2];
		if (index == 0) {
			position[0] = getGameHolder().layout.bottomX;
			position[1] = getGameHolder().layout.bottomY;
		} 
		if (index == 1) {
			position[0] = getGameHolder().layout.leftSeatX;
			position[1] = getGameHolder().layout.leftSeatY;
		}
		if (index == 2) {
			position[0] = getGameHolder().layout.topSeatX;
			position[1] = getGameHolder().layout.topSeatY;
		}
		if (index == 3) {
			position[0] = getGameHolder().layout.rightSeatX;
			position[1] = getGameHolder().layout.rightSeatY;
		}
		return position;		
	}

	/**
	 * A seat that falls short loses ten times its bid; otherwise it gains ten times its bid plus
	 * one per extra trick. Bid 3 and win 5 gives 32; bid 4 and win 2 gives -40. Every seat must
	 * have bid, or unboxing a null bid throws.
	 */
	protected void updateScores() {
		int diffPoints[] = new int[4];
		int[] roundScores = new int[4];
		// The next hand's first bidder moves one seat on, and the played-card record starts empty
		// for that hand.
		getGameHolder().handLeader = (getGameHolder().handLeader + 1) % 4;
		getGameHolder().playedCardsBySuit=new HashMap<Integer, List<Card>>();

		for (int i = 0; i < 4; i++) {
			diffPoints[i] = tricksWon.get(i) - bids.get(i);
		}
		for (int i = 0; i < 4; i++) {
			if (diffPoints[i] < 0) {
				roundScores[i] = bids.get(i) * -10;
			} else {
				roundScores[i] = (bids.get(i) * 10) + diffPoints[i];
			}
		}
		getGameHolder().scores.add(roundScores);
		getGameHolder().handsPlayed++;
	}
	
	/**
	 * Returns the point where a won trick slides, near that seat's hand; the 10-pixel side margins
	 * are not scaled.
	 */
	protected int[] getHandPosition(int index) {
		int[] position = new int[2];
		if (index == 0) {
			position[0] = getScreenW() / 2;
			position[1] = getScreenH() - getGameHolder().layout.cardHeight;
		}
		if (index == 1) {
			position[0] = 10;
			position[1] = (getScreenH() / 2) - getGameHolder().layout.cardHeight;
		}
		if (index == 2) {
			position[0] = (getScreenW() - getGameHolder().layout.cardWidth) / 2;
			position[1] = 0;
		}
		if (index == 3) {
			position[0] = getScreenW() - getGameHolder().layout.cardWidth - 10;
			position[1] = (getScreenH() / 2) - getGameHolder().layout.cardHeight;
		}
		return position;
	}

	/**
	 * Tricks start at zero for each seat, and bids start empty so the score boxes stay hidden
	 * until bidding.
	 */
	public void initGame() {
		leader = getGameHolder().handLeader;
		bids = new HashMap<Integer, Integer>();
		tricksWon = new HashMap<Integer, Integer>();
		for (int i = 0; i < 4; i++) {
			tricksWon.put(i, 0);
		}
		players = new ArrayList<AbstractPlayer>();
		players.add(new HumanPlayer(this, 0, 0));
		players.add(new BotPlayer(1));
		players.add(new BotPlayer(2));
		players.add(new BotPlayer(3));
		handsBidResponse = new WaitSlot();
		handsBidResponse.setReady(false);
		cardPlayResponse = new WaitSlot();
		cardPlayResponse.setReady(false);
		cardReturnResponse = new WaitSlot();
		cardReturnResponse.setReady(false);
	}

	/**
	 * The deck stack is placed one card plus margin inward from the seat before the leader, the
	 * last to be dealt; card i then goes to seat (leader + i) % 4, so the leader gets the first
	 * card and each seat gets 13.
	 */
	protected void dealCards(int leader) {
		int player = (leader + 3) % 4;
		dealing = true;
		int[] dealPosition = players.get(player).getSeatPosition(player, getGameHolder().layout);
		int x = dealPosition[0];
		int y = dealPosition[1];
		int margin = (int) (10f * getGameHolder().layout.scale);
		if (player == 0) {
			y -= (getGameHolder().layout.cardHeight + margin);
		}
		if (player == 1) {
			x += (getGameHolder().layout.cardWidth + margin);
		}
		if (player == 2) {
			y += getGameHolder().layout.cardHeight + margin + (int) (20f * getGameHolder().layout.scale);
		}
		if (player == 3) {
			x -= (getGameHolder().layout.cardWidth + margin);
		}
		for (Card card : deck) {
			card.setX(x);
			card.setY(y);
		}
		for (int i = 0; i < 52; i++) {
			player = (leader + i) % 4;
			Card card = deck.get(i);
			Bitmap bitmap = card.getBitmap();
			// While a card flies it shows the card back; its face bitmap is kept in these fields
			// so redrawAnimating can restore it, and both are cleared once the card joins the
			// hand.
			animatingCard = card;
			savedBitmap = bitmap;
			card.setBitmap(getGameHolder().cardBack);
			movingCard = card;
			int[] position = players.get(player).getSeatPosition(player, getGameHolder().layout);
			Animations.slideSprite(card, position[0], position[1], 5, this);
			players.get(player).addCard(card);
			card.setBitmap(bitmap);
			animatingCard = null;
			savedBitmap = null;
			render();
		}
		dealing = false;
	}

	public void notifyActivity() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity act = (GameActivity) activity;
				act.showHandDialog();
			}
		});
	}
	@Override
	public void update() {
		try { 
			AppUtils.sleep(500);
			
			trumpSuit = 4;

			shuffleDeck();
			dealCards(leader);
			
			for (AbstractPlayer player : players) {
				List<Card> cards = player.getHand();
				Collections.sort(cards, Collections.reverseOrder());
			}
			
			render();
			
			int player;
			AppUtils.sleep(400);
			for (int i = 0; i < 4; i++) {
				// Bids are stored by seat, not by bidding order, so drawFrame and updateScores can
				// read bids.get(seat).
				player = (leader + i) % 4;
				int bid = players.get(player).bid();
				bids.put(player, bid);
				AppUtils.sleep(400);
				render();
			}
			
			render();
			if (leader != 0) {
				AppUtils.sleep(1000);
			}
			
			for (int i = 0; i < 13; i++) {
				List<Card> trick = new ArrayList<Card>();
				// Stays -1 until the leader plays, so the first chooseCard call has no suit to
				// follow.
				int firstSuit = -1;
				for (int j = 0; j < 4; j++) {
					player = (leader + j) % 4;
					Card card = players.get(player).chooseCard(firstSuit, trumpSuit, trick);
                    if(getGameHolder().soundEnabled) {
                        getGameHolder().soundPool.play(getGameHolder().playSoundId, 1f, 1f, 1,0,1f);
                    }
                    recordPlayedCard(card);
                    if (firstSuit == -1) {
						firstSuit = card.getSuit();
					}
					trickCards.add(card);
					trick.add(card);
					int[] position = getPlayedCardPosition(player);
					Animations.slideSprite(card, position[0], position[1], getGameHolder().layout.slideSpeed, this);
				}
                if(getGameHolder().soundEnabled) {
                    getGameHolder().soundPool.play(getGameHolder().matchSoundId, 1f, 1f, 1,0,1f);
                }
                if (leader != 1) {
					AppUtils.sleep(200);
				}
				int trickWinnerIndex = trickWinnerIndex(trick);                
                // Turns the trick position back into a seat: with leader 3 and winner index 2,
                // seat (3 + 2) % 4 = 1 leads next.
                leader = (leader + trickWinnerIndex) % 4;
				tricksWon.put(leader, tricksWon.get(leader)+1);

                // Played cards slide face down to the winner's hand position, then get their face
                // bitmaps back in list order before the trick is cleared.
                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                for (Card card : trickCards) {
                    bitmaps.add(card.getBitmap());
					card.setBitmap(getGameHolder().cardBack);
                }

				int[] winnerPosition = getHandPosition(leader);
				List<CardPlacement> placements = new ArrayList<CardPlacement>();
				for (Card card : trickCards) {
					placements.add(new CardPlacement(card, winnerPosition[0], winnerPosition[1]));
				}
				Animations.slideSprites(placements, getGameHolder().layout.slideSpeed, this);
                for (int index=0;index<trickCards.size();index++) {
                    Card card=trickCards.get(index);
                    Bitmap bitmap=bitmaps.get(index);
                    card.setBitmap(bitmap);
                }
				trickCards.clear();
				render();
			}
            // Scoring and the move to the stats screen happen only for these two stop states; for
            // any other value the hand ends without scoring.
            if(getWaitingOnStop() == 0 || getWaitingOnStop() ==2) {
                updateScores();
                Intent intent = new Intent(activity, GameStatsActivity.class);
                activity.startActivity(intent);
                activity.finish();

            }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private Card selectedCard;
    private Card animatingCard;
    private Bitmap savedBitmap;
	/**
	 * Puts the face bitmap back on the card being dealt while both fields are set; during a deal
	 * slide they are always set together.
	 */
	public void redrawAnimating() {
        if(animatingCard != null && savedBitmap !=null) {
            animatingCard.setBitmap(savedBitmap);
        }
	}

	public WaitSlot getCardPlayResponse() {
		return cardPlayResponse;
	}
	
	public String getCardPlayString() {
		return activity.getString(R.string.playCardString);
	}
	
	public WaitSlot getCardReturnResponse() {
		return cardReturnResponse;
	}

	public String getCardReturnString() {
		return activity.getString(R.string.returnCardString);
	}

	public WaitSlot getHandsBidResponse() {
		return handsBidResponse;
	}

	public String getSelectTrumpString() {
		return activity.getString(R.string.selectTrumpString);
	}
	
	 
	protected void shuffleDeck() {
		Collections.shuffle(deck, new Random());
	}

	/**
	 * A save counts only if its flag is set and it was made with the rounds-per-game setting now
	 * in effect, which defaults to 9.
	 */
	public boolean hasSavedGame() {
		boolean hasGame=true;
		int savedGame=Prefs.getInteger(getContext(),"savedGame",0);
		if (savedGame==0) {
			hasGame=false;
		} else {
			if (Prefs.getInteger(getContext(),"saveRounds",0).intValue()!=Prefs.getInteger(getContext(), SettingsActivity.roundsKey,9).intValue()) hasGame=false;
		}
		return hasGame;
	}

	/**
	 * Restores round counts and the hand leader, then parses "handpull" as entries split by '|',
	 * each "seat;n,n,:n,n,:", and "score" as rows split by ';' of comma-separated numbers.
	 * Clearing the flag at the end means a save resumes only once.
	 */
	public boolean loadGame() {
		String saved;
		getGameHolder().handsPerGame=Prefs.getInteger(getContext(),"saveRounds",9);
        getGameHolder().handsPlayed=Prefs.getInteger(getContext(),"totalRounds",0);
        getGameHolder().handLeader=Prefs.getInteger(getContext(),"hand",0);
		leader=getGameHolder().handLeader;
		bids = new HashMap<Integer, Integer>();
        saved=Prefs.getString(getContext(),"handpull","");
		if (!saved.isEmpty()) {
            Map<Integer,List<int[]>> tempMap = new HashMap<Integer,List<int[]>>();
			// Java's split drops trailing empty strings, so the trailing separators saveGame
			// writes make no empty tokens; a seat 2 with groups {1,5} and {3,9} is written
			// "2;1,5,:3,9,:|".
			String[] hands=saved.split("\\|");
			for (String hand:hands) {
				String[] handPulls = hand.split(";");
				Integer position=Integer.valueOf(handPulls[0]);
				String[] trickPulls=handPulls[1].split(":");
				List<int[]> pulls=new ArrayList<int[]>();
				for (String trickPull:trickPulls) {
					String[] parts = trickPull.split(",");
					int[] suitCard=new int[parts.length];
					for (int i=0;i<parts.length;i++) {
						suitCard[i]=Integer.valueOf(parts[i]);
					}
					pulls.add(suitCard);
				}
				tempMap.put(position,pulls);
			}				
			getGameHolder().playerPositions=tempMap;
		}	
		saved=Prefs.getString(getContext(),"score","");
		if (!saved.isEmpty()) {
            List<int[]> scoreList=new ArrayList<int[]>();
            getGameHolder().scores=scoreList;
			String[] scores = saved.split(";");
			for (String score:scores) {
				String[] parts = score.split(",");
				int[] round = new int[parts.length];
				for (int i=0;i<parts.length;i++) {
					round[i]=Integer.valueOf(parts[i]);
				}
				scoreList.add(round);
			}				
		}
		Toast.makeText(getContext(), getContext().getString(R.string.resumeString), Toast.LENGTH_LONG).show();
		Prefs.putInteger(getContext(),"savedGame",0);
        return true;
	}

    /**
     * Writes the formats loadGame reads; every number is followed by ',', every group by ':',
     * every seat entry by '|' and every score row by ';'.
     */
    public void saveGame() {
        Prefs.putInteger(getContext(), "savedGame", 1);
        Prefs.putInteger(getContext(), "saveRounds", getGameHolder().handsPerGame);
        Prefs.putInteger(getContext(), "hand", getGameHolder().handLeader);
        Prefs.putInteger(getContext(),"totalRounds", getGameHolder().handsPlayed);
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Integer, List<int[]>> entry : getGameHolder().playerPositions.entrySet()) {
            out.append(entry.getKey());
            out.append(";");
            for (int[] parts : entry.getValue()) {
                for (Integer part : parts) {
                    out.append(part);
                    out.append(",");
                }
                out.append(":");
            }
            out.append("|");
        }
        Prefs.putString(getContext(),"handpull", out.toString());
        out = new StringBuilder();
        for (int[] parts : getGameHolder().scores) {
            for (Integer part : parts) {
                out.append(part);
                out.append(",");
            }
            out.append(";");
        }
        Prefs.putString(getContext(),"score", out.toString());
	}
	/**
	 * Redraws at once so the new prompt shows without waiting for another frame.
	 */
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
		render();
	}
}
