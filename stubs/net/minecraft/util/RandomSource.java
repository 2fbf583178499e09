// Stand-in for Minecraft's RandomSource, which is not served here: the members this mod calls. A seeded
// source mixes its seed, so sources of neighbouring seeds (loot rolled with seeds 1, 2, 3...) start apart.
package net.minecraft.util;

import java.util.Random;
import java.util.SplittableRandom;

public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        // Seeded sequences differ from the game's, whose seeded source is a Random-style linear
        // congruential generator.
        SplittableRandom random = new SplittableRandom(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();
}
