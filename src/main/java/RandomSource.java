import java.util.Random;

// Random numbers in a range, for the snowflakes of the ice track.
public final class RandomSource {
    Random random = new Random();

    // a number from min up to, but not including, max
    public final int nextInt(int min, int max) {
        return min + this.random.nextInt(max - min);
    }
}
