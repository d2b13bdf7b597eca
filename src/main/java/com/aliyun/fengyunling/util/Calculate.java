/*
 * Turns a string of digits into a path over a 3x3 grid of cells numbered row*3+column. Each cell
 * touches the one before it, and no cell repeats. getNums feeds each digit to ensureNum. ensureNum
 * steps one cell from the previous cell toward the digit's cell, using ensureDirection for the
 * heading and isHasPosition to see whether any neighbour is still free. The flag and nums fields
 * carry that state between calls.
 */
package com.aliyun.fengyunling.util;

public class Calculate {
    /**
     * Marks the visited cells; nothing clears it, so each instance serves a single getNums call.
     */
    boolean[] flag = new boolean[9];
    /**
     * Holds the path built so far. Nine slots fit, because a tenth step would find every neighbour
     * taken and stop.
     */
    int[] nums = new int[9];
    /**
     * These are the heading codes returned by ensureDirection; row 0 is the top, so up lowers the
     * row and left lowers the column.
     */
    final int up = 0;
    final int down = 1;
    final int left = 2;
    final int right = 3;
    final int southwest = 4;
    final int northwest = 5;
    final int southeast = 6;
    final int northeast = 7;
    final int equal = 8;
    
    int j = 0;
    int xdif;
    int ydif;
    
    public int[] getNums(String txt) {
        int i = 0;
        
        while (i < txt.length()) {
            
            // Each character must be a decimal digit; anything else makes Integer.valueOf throw
            // NumberFormatException out of getNums.
            Integer digit = Integer.valueOf(String.valueOf(txt.charAt(i)));
            //自调 使其能够确定数据
            int t = ensureNum(digit, i);
            
            // ensureNum returns -1 only when the previous cell has no free neighbour, so the path
            // ends early and the rest of the string is ignored.
            if (t == -1) {//若不符合条件
                break;	//退出循环
            }
            nums[i] = t;
            i++;
        }
        //将数据放入数组
        int endNum[] = new int[i];
        
        for (int j = 0; j < i; j++) {
            endNum[j] = nums[j];
        }
        
        return endNum;
        
    }
    
    /**
     * 自动确定使其符合条件
     *
     * @param pNum 传入数组的密码数据
     * @param i    数据位数
     * @return 符合条件的数据
     */
    public int ensureNum(int pNum, int i) {
        // A digit 9 maps to cell 0, and retries pass value+1 here, so 8+1 also wraps to 0.
        int value = pNum % 9;
        
        // The first digit is taken as its own cell with no adjacency check.
        if (i == 0) {
            flag[value] = true;
        } else if (!isHasPosition(nums[i - 1]) && flag[nums[i - 1]]) {
            value = -1;
        } else if (nums[i - 1] == value) {
            value++;
            value = ensureNum(value, i);
            
        } else {
            
            // Moves one cell from the previous cell toward the target; this stays on the grid
            // because the target does. If that cell is taken, the next target is tried. For
            // example, previous cell 6 (row 2, column 0) with target 4 gives northeast, which is
            // cell 4. Retries end within nine targets, since a free neighbour used as the target
            // maps straight onto itself.
            switch (ensureDirection(nums[i - 1] / 3, nums[i - 1] % 3, value / 3, value % 3)) {
                case up:
                    if (!flag[((nums[i - 1] / 3) - 1) * 3 + nums[i - 1] % 3]) {
                        flag[((nums[i - 1] / 3) - 1) * 3 + nums[i - 1] % 3] = true;
                        value = ((nums[i - 1] / 3) - 1) * 3 + nums[i - 1] % 3;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case down:
                    if (!flag[((nums[i - 1] / 3) + 1) * 3 + nums[i - 1] % 3]) {
                        flag[((nums[i - 1] / 3) + 1) * 3 + nums[i - 1] % 3] = true;
                        value = ((nums[i - 1] / 3) + 1) * 3 + nums[i - 1] % 3;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case left:
                    if (!flag[(nums[i - 1] / 3) * 3 + nums[i - 1] % 3 - 1]) {
                        flag[(nums[i - 1] / 3) * 3 + nums[i - 1] % 3 - 1] = true;
                        value = (nums[i - 1] / 3) * 3 + nums[i - 1] % 3 - 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case right:
                    if (!flag[(nums[i - 1] / 3) * 3 + nums[i - 1] % 3 + 1]) {
                        flag[(nums[i - 1] / 3) * 3 + nums[i - 1] % 3 + 1] = true;
                        value = (nums[i - 1] / 3) * 3 + nums[i - 1] % 3 + 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case southwest:
                    if (!flag[(nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 - 1]) {
                        flag[(nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 - 1] = true;
                        value = (nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 - 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case northwest:
                    if (!flag[(nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 - 1]) {
                        flag[(nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 - 1] = true;
                        value = (nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 - 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case southeast:
                    if (!flag[(nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 + 1]) {
                        flag[(nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 + 1] = true;
                        value = (nums[i - 1] / 3 + 1) * 3 + nums[i - 1] % 3 + 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                case northeast:
                    if (!flag[(nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 + 1]) {
                        flag[(nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 + 1] = true;
                        value = (nums[i - 1] / 3 - 1) * 3 + nums[i - 1] % 3 + 1;
                    } else {
                        value++;
                        value = ensureNum(value, i);
                    }
                    break;
                default:
                    value = -1;
                    break;
            }
            
        }
        return value;
    }
    
    /**
     * Compares the row (x) and column (y) of the previous cell with the target's; a positive
     * difference means the target lies above or to the left.
     */
    private int ensureDirection(int startX, int startY, int stopX, int stopY) {
        xdif = startX - stopX;
        ydif = startY - stopY;

        int direction = ((xdif > 0) && (ydif > 0)) ? northwest : ((xdif > 0) && (ydif == 0)) ? up : ((xdif > 0) && (ydif < 0)) ? northeast
                : ((xdif == 0) && (ydif > 0)) ? left
                : ((xdif == 0) && (ydif < 0)) ? right : ((xdif < 0) && (ydif > 0)) ? southwest : ((xdif < 0) && (ydif == 0)) ? down : southeast;

        return direction;
    }
    
    /**
     * True when at least one of the cells around value is not yet flagged; cell 0, for instance,
     * checks 1, 3 and 4. The local flag shadows the field, so the field is read through this.
     */
    private boolean isHasPosition(int value) {
        boolean flag = false;

        switch (value) {
            case 0:
                flag = !this.flag[1] || !this.flag[3] || !this.flag[4];
                break;
            case 1:
                flag = !this.flag[0] || !this.flag[3] || !this.flag[4] || !this.flag[5] || !this.flag[2];
                break;
            case 2:
                flag = !this.flag[1] || !this.flag[4] || !this.flag[5];
                break;
            case 3:
                flag = !this.flag[0] || !this.flag[1] || !this.flag[4] || !this.flag[7] || !this.flag[6];
                break;
            case 4:
                flag = !this.flag[0] || !this.flag[1] || !this.flag[2] || !this.flag[3] || !this.flag[5] || !this.flag[6] || !this.flag[7] || !this.flag[8];
                break;
            case 5:
                flag = !this.flag[1] || !this.flag[2] || !this.flag[4] || !this.flag[7] || !this.flag[8];
                break;
            case 6:
                flag = !this.flag[3] || !this.flag[4] || !this.flag[7];
                break;
            case 7:
                flag = !this.flag[3] || !this.flag[4] || !this.flag[5] || !this.flag[6] || !this.flag[8];
                break;
            case 8:
                flag = !this.flag[4] || !this.flag[5] || !this.flag[7];
                break;
            default:
                break;
        }
        return flag;
    }
    
    public static void main(String[] args) {
        // Prints 640137. Digit 6 starts at cell 6, and 4 gives cell 4. The first 9 becomes target
        // 0, reached by northwest. The second 9 repeats 0, so target 1 moves right to cell 1.
        // Digit 3 reaches cell 3 by southwest. Digit 0 points up at the taken cell 0, so retries
        // run on until target 7 gives southeast, which is cell 7.
        String string = "649930";
        Calculate cal = new Calculate();
        int[] data = cal.getNums(string);

        for (int i = 0; i < data.length; i++) {
            System.out.print(data[i]);
        }
        
    }
}
