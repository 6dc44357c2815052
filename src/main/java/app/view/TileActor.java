/*
 * Represents one board cell as an actor that reports taps to the game logic and draws whatever
 * seed has been placed on it. A new tile starts hidden and touchable. onTap turns touch off and
 * forwards the cell's row and col to onTileTouch. show picks a texture region for the seed and
 * resizes the actor around its fixed centre. hide drops the sprite, running actions and scale and
 * turns touch back on, returning the tile to its starting state.
 */
package app.view;

import com.veldenix.shared.multiplayer.data.Seed;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;

import app.ai.minimax.AbstractGameLogic;
import app.layout.ScreenLayout;
import app.manager.ResourcesManager;
import app.settings.GameSettings;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class TileActor extends Actor {

    /**
     * Region drawn for the current seed; it is null while the tile is hidden, so draw paints
     * nothing.
     */
    private TextureRegion sprite;

    /**
     * Board coordinates handed back to the game logic when this tile is tapped.
     */
    public int row;

    public int col;

    /**
     * Cell centre, kept so show can re-centre the actor each time its size changes.
     */
    public float centerX;

    public float centerY;

    private AbstractGameLogic gameLogic;

    public TileActor(AbstractGameLogic gameLogic, int row, int col, float centerX, float centerY, float cellW, float cellH) {
        // Called first so a new tile starts invisible, unscaled, without a sprite and touchable.
        hide();
        this.row = row;
        this.col = col;
        this.centerX = centerX;
        this.centerY = centerY;
        this.gameLogic = gameLogic;

        // Lower-left corner from the centre: centre 150 with cellW 100 gives x 100.
        float x = centerX - cellW / 2;
        float y = centerY - cellH / 2;
        this.setBounds(x, y, cellW, cellH);
        this.setX(x);
        this.setY(y);
        this.setOrigin(Align.center);
    }

    public void onTap() {
        Gdx.app.log("xo", "Tile onTouch row = " + this.row + ", col = " + this.col + ", Touchable.enabled = "
                + this.getTouchable());
        // Touch is disabled before the game logic is told, so a repeated tap cannot report the same
        // cell twice. Only hide() enables it again.
        if (this.getTouchable() == Touchable.enabled) {
            this.setTouchable(Touchable.disabled);
            gameLogic.onTileTouch(row, col);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The full draw overload applies the actor's scale and rotation about its centred origin,
        // so actions that scale or spin the tile show on the sprite.
        if (sprite != null)
            batch.draw(sprite, getX(), getY(), getOriginX(), getOriginY(),
                    getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
    }

    public void show(Seed seed) {
        Gdx.app.log("xo", "Tile show = " + seed + ", row = " + this.row + ", col = " + this.col);

        TextureRegion region = null;
        // Each case sizes the actor from the board unit and recentres it on centerX and centerY,
        // so a change of size never moves the cell's centre.
        switch (seed) {
            case CROSS:
                region = GameSettings.getInstance().getSelectedSet().crossRegion;
                this.setWidth(ScreenLayout.getInstance().getBoardUnit());
                this.setHeight(ScreenLayout.getInstance().getBoardUnit());
                this.setX(centerX - getWidth() / 2);
                this.setY(centerY - getHeight() / 2);
                this.setBounds(centerX - getWidth() / 2, centerY - getHeight() / 2, getWidth(), getHeight());
                this.setOrigin(Align.center);
                break;
            case NOUGHT:
                region = GameSettings.getInstance().getSelectedSet().noughtRegion;
                this.setWidth(ScreenLayout.getInstance().getBoardUnit());
                this.setHeight(ScreenLayout.getInstance().getBoardUnit());
                this.setX(centerX - getWidth() / 2);
                this.setY(centerY - getHeight() / 2);
                this.setBounds(centerX - getWidth() / 2, centerY - getHeight() / 2, getWidth(), getHeight());
                this.setOrigin(Align.center);
                break;
            // Block cells use the theme region at one full board unit.
            case BLOCK:
                region = ResourcesManager.getInstance().themeRegion;
                this.setWidth(ScreenLayout.getInstance().getBoardUnit());
                this.setHeight(ScreenLayout.getInstance().getBoardUnit());
                this.setX(centerX - getWidth() / 2);
                this.setY(centerY - getHeight() / 2);
                this.setOrigin(Align.center);
                break;
            case BONUS_BOMB:
                region = ResourcesManager.getInstance().radioactivityRegion;
                // Bonus icons are 80% of a board unit: a unit of 100 gives an 80 by 80 actor
                // placed at the centre minus 40.
                this.setWidth(0.8f * ScreenLayout.getInstance().getBoardUnit());
                this.setHeight(0.8f * ScreenLayout.getInstance().getBoardUnit());
                this.setX(centerX - getWidth() / 2);
                this.setY(centerY - getHeight() / 2);
                this.setBounds(centerX - getWidth() / 2, centerY - getHeight() / 2, getWidth(), getHeight());
                this.setOrigin(Align.center);
                break;
            case BONUS_CLONE:
                region = ResourcesManager.getInstance().addGreenRegion;
                this.setWidth(0.8f * ScreenLayout.getInstance().getBoardUnit());
                this.setHeight(0.8f * ScreenLayout.getInstance().getBoardUnit());
                this.setX(centerX - getWidth() / 2);
                this.setY(centerY - getHeight() / 2);
                this.setBounds(centerX - getWidth() / 2, centerY - getHeight() / 2, getWidth(), getHeight());
                this.setOrigin(Align.center);
                break;
            // Any other seed leaves region null and the size unchanged, so the tile becomes
            // visible but draws nothing.
            default:
                break;
        }

        this.sprite = region;
        this.setVisible(true);
    }

    public void hide() {
        this.setVisible(false);
        // Actions are cleared and scale reset so a reused tile does not keep an animation or size
        // from its last seed.
        clearActions();
        setScale(1);
        this.sprite = null;
        this.setTouchable(Touchable.enabled);
    }
}
