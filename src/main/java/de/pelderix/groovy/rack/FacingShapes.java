/*
 * Builds one shape per horizontal facing from boxes given in pixel units for a block facing north.
 * Each box is turned in quarter steps about the block centre.
 */
package de.pelderix.groovy.rack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class FacingShapes {
    private FacingShapes() {}

    static Map<Direction, VoxelShape> of(int[]... boxes) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            out.put(facing, shape(facing, boxes));
        }
        return out;
    }

    private static VoxelShape shape(Direction facing, int[][] boxes) {
        // From the 2D data values: north needs no turn, east one, south two and west three.
        int turns = (facing.get2DDataValue() + 2) % 4;
        VoxelShape shape = Shapes.empty();
        for (int[] b : boxes) {
            double x1 = b[0];
            double z1 = b[2];
            double x2 = b[3];
            double z2 = b[5];
            // Each pass maps x,z to 16 minus z, x. For example, a box with x 0 to 4 and z 2 to 6
            // becomes x 10 to 14, z 0 to 4.
            for (int i = 0; i < turns; i++) {
                double nx1 = 16.0 - z2;
                double nx2 = 16.0 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            shape = Shapes.or(shape, Block.box(x1, b[1], z1, x2, b[4], z2));
        }
        return shape.optimize();
    }
}
