// Stand-in for DataFixerUpper's Products, which is not served here: what group(...).apply(...) needs.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only P1 to P9 are given here, and none has and(...). DataFixerUpper's Products runs to P16 and
 * chains one more field with and(...).
 */
public final class Products {
    private Products() {
    }

    public static final class P1<F, T1> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P1(RecordCodecBuilder<?, T1> t1) {
            fields = new RecordCodecBuilder<?, ?>[] {t1};
        }

        /**
         * This stub ties apply to RecordCodecBuilder.Instance and returns a RecordCodecBuilder. In
         * DataFixerUpper, apply takes any Applicative and returns an App.
         */
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function<T1, R> function) {
            return instance.combine(a -> function.apply((T1) a[0]), fields);
        }
    }

    public static final class P2<F, T1, T2> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P2(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                BiFunction<T1, T2, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1]), fields);
        }
    }

    public static final class P3<F, T1, T2, T3> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P3(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function3<T1, T2, T3, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]), fields);
        }
    }

    public static final class P4<F, T1, T2, T3, T4> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P4(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function4<T1, T2, T3, T4, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]), fields);
        }
    }

    public static final class P5<F, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P5(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4, t5};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function5<T1, T2, T3, T4, T5, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3],
                    (T5) a[4]), fields);
        }
    }

    public static final class P6<F, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P6(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4, t5, t6};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5]), fields);
        }
    }

    public static final class P7<F, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P7(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6,
                RecordCodecBuilder<?, T7> t7) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4, t5, t6, t7};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6]), fields);
        }
    }

    public static final class P8<F, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P8(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6,
                RecordCodecBuilder<?, T7> t7, RecordCodecBuilder<?, T8> t8) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7]), fields);
        }
    }

    public static final class P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<?, ?>[] fields;

        public P9(RecordCodecBuilder<?, T1> t1, RecordCodecBuilder<?, T2> t2, RecordCodecBuilder<?, T3> t3,
                RecordCodecBuilder<?, T4> t4, RecordCodecBuilder<?, T5> t5, RecordCodecBuilder<?, T6> t6,
                RecordCodecBuilder<?, T7> t7, RecordCodecBuilder<?, T8> t8, RecordCodecBuilder<?, T9> t9) {
            fields = new RecordCodecBuilder<?, ?>[] {t1, t2, t3, t4, t5, t6, t7, t8, t9};
        }

        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return instance.combine(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]), fields);
        }
    }
}
