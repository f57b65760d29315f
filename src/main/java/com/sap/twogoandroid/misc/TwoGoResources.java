/*
 * Supplies colors with the signed-in user's primary and secondary colors in place of the packaged
 * color resources. TwoGoResources is built from another Resources object's assets, metrics and
 * configuration. Its getColor overrides look the user up through AppGlobal._contentProvider on
 * every call and fall back to the resource value when there is no provider, user or color. Each
 * substituted color is also passed to Misc. The static ColorMode helpers map a mode to two color
 * resource ids, which getColorStateList turns into a focused/pressed/enabled state list resolved
 * through the same overrides.
 */
package com.sap.twogoandroid.misc;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.ModelUser;

public class TwoGoResources extends Resources
{
  public static enum ColorMode
  {
    BrightToPrimary, BrightToPrimaryLight, ClearToPrimaryLight, MediumToPrimary, LightToPrimary
  }


  /**
   * BrightToPrimary and BrightToPrimaryLight share R.color.bright as their resting color.
   */
  public static int getColorDefault(ColorMode colorStateMode)
  {
    switch (colorStateMode)
    {
    case BrightToPrimary:
    case BrightToPrimaryLight:
      return R.color.bright;
    case ClearToPrimaryLight:
      return R.color.clear;
    case MediumToPrimary:
      return R.color.medium;
    case LightToPrimary:
      return R.color.light;
    }
    return R.color.medium;
  }


  /**
   * The two PrimaryLight modes use primary_light when pressed, and the other three modes use
   * primary.
   */
  public static int getColorPressed(ColorMode colorStateMode)
  {
    switch (colorStateMode)
    {
    case BrightToPrimaryLight:
      return R.color.primary_light;
    case ClearToPrimaryLight:
      return R.color.primary_light;
    case BrightToPrimary:
    case MediumToPrimary:
    case LightToPrimary:
      return R.color.primary;
    }
    return R.color.primary;
  }


  public TwoGoResources(Resources wrappedResources)
  {
    // built on the assets, display metrics and configuration of the wrapped resources
    super(wrappedResources.getAssets(), wrappedResources.getDisplayMetrics(), wrappedResources.getConfiguration());
  }


  @Override
  public int getColor(final int id) throws NotFoundException
  {
    int color;
    switch (id)
    {
    case R.color.primary:
    case R.color.colorAccent:
      // A user color replaces both primary and colorAccent and is passed to Misc.setPrimaryColor;
      // with none, the packaged value is returned and nothing is passed on.
      Integer primaryColor = getPrimaryColor();
      if (primaryColor == null)
      {
        primaryColor = super.getColor(id);
      }
      else
      {
        Misc.setPrimaryColor(primaryColor);
      }
      color = primaryColor;
      break;
    case R.color.primary_light:
      Integer primaryCol = getPrimaryColor();
      if (primaryCol == null)
      {
        color = super.getColor(id);
      }
      else
      {
        // primary_light is derived from the user's primary rather than stored separately, and the
        // result is also passed to Misc.
        color = getLightColor(primaryCol);
        Misc.setPrimaryLightColor(color);
      }
      break;
    case R.color.secondary:
    case R.color.colorPrimary:
      // The user's secondary color also stands in for R.color.colorPrimary.
      Integer secondaryColor = getSecondaryColor();
      if (secondaryColor == null)
      {
        secondaryColor = super.getColor(id);
      }
      else
      {
        Misc.setSecondaryColor(secondaryColor);
      }
      color = secondaryColor;
      break;
    default:
      color = super.getColor(id);
      break;
    }
    return color;
  }


  // primary color hue with the saturation and value of the original light color
  private int getLightColor(int primaryColor)
  {
    // Keeps the saturation and value of the packaged light color and takes only the hue from the
    // user's color: a user hue of 200° with a packaged light of S 0.2 and V 1.0 gives HSV(200°,
    // 0.2, 1.0).
    int originalPrimaryLightColor = super.getColor(R.color.primary_light);
    float[] hsvLight = new float[3];
    Color.colorToHSV(originalPrimaryLightColor, hsvLight);
    float[] hsvPrimary = new float[3];
    Color.colorToHSV(primaryColor, hsvPrimary);
    hsvPrimary[1] = hsvLight[1];
    hsvPrimary[2] = hsvLight[2];
    return Color.HSVToColor(hsvPrimary);
  }


  @Override
  public int getColor(final int id, final Theme theme) throws NotFoundException
  {
    int color;
    switch (id)
    {
    case R.color.primary:
    // In this overload primary_light gets the user's primary color unchanged, without the HSV mix
    // used by the one-argument getColor.
    case R.color.primary_light:
    case R.color.colorAccent:
      Integer primaryColor = getPrimaryColor();
      if (primaryColor == null)
      {
        primaryColor = super.getColor(id, theme);
      }
      else
      {
        Misc.setPrimaryColor(primaryColor);
      }
      color = primaryColor;
      break;
    case R.color.secondary:
    case R.color.colorPrimary:
      Integer secondaryColor = getSecondaryColor();
      if (secondaryColor == null)
      {
        secondaryColor = super.getColor(id, theme);
      }
      else
      {
        Misc.setSecondaryColor(secondaryColor);
      }
      color = secondaryColor;
      break;
    default:
      color = super.getColor(id, theme);
      break;
    }
    return color;
  }


  private Integer getPrimaryColor()
  {
    // The provider field is read once into a local, so the null check and the getUser call see the
    // same reference.
    final ContentProvider cp = AppGlobal._contentProvider;
    if (cp != null)
    {
      ModelUser user = cp.getUser();
      if (user != null)
      {
        return user.getPrimaryColor();
      }
    }
    return null;
  }


  private Integer getSecondaryColor()
  {
    final ContentProvider cp = AppGlobal._contentProvider;
    if (cp != null)
    {
      ModelUser user = cp.getUser();
      if (user != null)
      {
        return user.getSecondaryColor();
      }
    }
    return null;
  }


  // custom implementation

  public ColorStateList getColorStateList(ColorMode colorStateMode)
  {
    int colorDefault = getColorDefault(colorStateMode);
    int colorPressed = getColorPressed(colorStateMode);

    return getStateList(colorDefault, colorPressed);
  }


  private ColorStateList getStateList(int colorDefault, int colorPressed)
  {
    // ColorStateList uses the first entry that matches, so a focused or pressed view gets the
    // pressed color before the enabled entry is reached.
    int[][] states = new int[][] {new int[] {android.R.attr.state_focused}, new int[] {android.R.attr.state_pressed}, new int[] {android.R.attr.state_enabled}};
    // These getColor calls go through the overrides above, so user colors also reach the state
    // list.
    int[] colors = new int[] {getColor(colorPressed), getColor(colorPressed), getColor(colorDefault)};
    return new ColorStateList(states, colors);
  }
}
