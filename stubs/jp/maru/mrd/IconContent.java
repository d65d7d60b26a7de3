package jp.maru.mrd;

/**
 * Stand-in for one icon ad's content. The stand-in loader never receives any.
 */
public class IconContent {
}
