package telvavio;

/**
 * Sound output as Menu and Game use it. Ids are sound resources of RM.
 */
public interface ISound {

    /** Loads a sound ahead of its first play. */
    void prepare(int id, boolean music);

    /** A new music stops the music playing before it; loop repeats it until stopped. */
    void play(int id, boolean music, boolean loop);

    /** Stops the music. */
    void stop();

    /** Volumes 0 (silent) to 100 for music and for effects. */
    void setVolume(int music, int effects);

    /** Called once per input tick. */
    void tick();
}
