/*
 * Converts between metric and imperial units for temperature, mass, length and fluid volume, using
 * the two gram constants below. Several of the mass methods go through ounces and then split or
 * round the result.
 */
package com.brivovia.android;

public class Converter {
    static float gramsPerPound = 453.592f;
    static float gramsPerOunce = 28.3495f;

    public static float celToFar(float cel){
        return cel*1.8f+32f;
    }

    public static float farToCel(float far){
        return (far-32f)*0.5555556f;
    }

    public static float round1(float f){
        // Keeps one decimal: 12.34 becomes 123.4, rounds to 123, then 12.3.
        return Math.round(f*10f)/10f;
    }

    public static float lbToG(float lb, float ounc){
        return gramsPerOunce*(lb*16+ounc);
    }

    public static int gToLb(float g){
        // Truncates to whole ounces before the integer division by 16, so 1000 g (35.27 oz) gives
        // 2 lb; gToOunce supplies the 3.27 oz remainder.
        return (int)(g/gramsPerOunce)/16;
    }

    public static float gToOunce(float g){
        float ounc= (g/gramsPerOunce)%16;
        return ounc;
    }

    public static float gToLb2(float g){
        return round1((g/gramsPerOunce)/16);
    }

    public static float kgToLb(float kg){
        return round1((kg/(gramsPerOunce/1000))/16);
    }

    public static float inToCm(float in){
        return in*2.54f;
    }

    public static float cmToIn(float cm){
        return cm/2.54f;
    }

    public static float mlTofl(float ml){
         return ml/30f;
    }

    public static float flToml(float fl){
        return fl*30f;
    }

}
