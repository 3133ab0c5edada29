package app.game;

/**
 * A drawable effect with a per-frame update. Live effects sit in two layers: effects (sprites,
 * weather) and, drawn above them, activeEffects (speech bubbles); the in-game screen updates and
 * draws them, and drops those listed in pendingRemoval.
 */
public abstract class EffectBase {
    public static SyncVector effects = new SyncVector();
    public static SyncVector activeEffects = new SyncVector();
    public static SyncVector pendingRemoval = new SyncVector();

    public abstract void draw(GraphicsCanvas g);

    public abstract void update();

    public static void clearAll() {
        effects.removeAllElements();
        activeEffects.removeAllElements();
        pendingRemoval.removeAllElements();
    }
}
