/*
 * Wraps java.awt.Color to convert between packed RGB integers and three-element HSB float arrays.
 */
package mpp.library;

public class Color
{
	public static int HSVToColor(float[] target)
	{
		// HSBtoRGB takes hue as a fraction of a turn, so degrees are scaled first: 180 becomes
		// 0.5.
		float hue = target[0] / 360;
		return java.awt.Color.HSBtoRGB(hue, target[1], target[2]);
	}

	public static int red(int c)
	{
		return new java.awt.Color(c).getRed();
	}

	public static int green(int c)
	{
		return new java.awt.Color(c).getGreen();
	}

	public static int blue(int c)
	{
		return new java.awt.Color(c).getBlue();
	}

	public static void RGBToHSV(int r, int g, int b, float[] hsv)
	{
		java.awt.Color.RGBtoHSB(r, g, b, hsv);
	}
	
	public static void colorToHSV(int rgb, float[] hsb)
	{
		java.awt.Color.RGBtoHSB(red(rgb), green(rgb), blue(rgb), hsb);
	}

	public static int rgb(int red, int green, int blue)
	{
		return new java.awt.Color(red, green, blue).getRGB();
	}
}
