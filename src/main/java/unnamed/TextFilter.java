/*
 * Resolves named variables and expands them inside text. getMidletVar tries an optional map, then
 * the shared field store, then the application properties. Names under "midlet.func" are routed to
 * evaluateFunction, which builds a random hex nonce or a SHA-1 hex digest over variable values.
 * filterText replaces markers by calling getMidletVar, and setMidletVar writes values that the
 * store branch reads back.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class TextFilter
{
  // Part of a dotted name after the last '.', ignoring any argument list
  public static String getLocalName( String name )
  {
    String head = name;
    int paren = name.indexOf( '(' );
    if( paren >= 0 ) head = name.substring( 0, paren );
    // Example: "a.b.c(x.y)" has head "a.b.c", so the result is "c(x.y)", with the argument list
    // kept.
    return name.substring( head.lastIndexOf( '.' ) + 1 );
  }

  public static String getMidletVar( String name, boolean useStore )
  {
    return getMidletVar( name, useStore, null );
  }

  // Looks a variable up in the given map, then the field store, then the JAD properties
  public static String getMidletVar( String name, boolean useStore, Hashtable varmap )
  {
    String val = null;
    Log.log( "Getting midlet var" + name );
    String head = name;
    int paren = name.indexOf( '(' );
    if( paren >= 0 ) head = name.substring( 0, paren );
    int dot = head.lastIndexOf( '.' );

    if( varmap != null ) {
      Log.log( "getting var lsm " + name );
      // The map is keyed by the name without its argument list.
      val = (String)varmap.get( head );
      Log.log( "value=" + val );
    }

    if( val == null && useStore ) {
      FieldStore store = FieldStore.getInstance( "PPFieldStore" );
      if( dot < 0 ) {
        Log.log( "getting var n-ns " + name );
        // Names without a dot are stored under "midlet.var.", the same key that setMidletVar
        // writes.
        val = store.getGroupedValue( "midlet.var", name );
        Log.log( "value=" + val );
      } else {
        // Example: in "midlet.func.sha1(a,b)" the last dot of the head is at 11, so "sha1(a,b)" is
        // evaluated.
        if( name.substring( 0, dot ).toLowerCase().equals( "midlet.func" ) )
          val = evaluateFunction( name.substring( dot + 1 ), varmap );
        else {
          Log.log( "getting var ns " + name );
          val = store.getValue( name );
        }
        Log.log( "value=" + val );
      }
    }

    if( val == null ) {
      Log.log( "getting jadvar " + name );
      // The property name is the text after the head's last dot, argument list included; a
      // function or lookup that yields null also falls through to here.
      String prop = name.substring( dot + 1 );
      val = MainMidlet.instance.getAppProperty( prop );
      Log.log( "value=" + val );
    }
    return val;
  }

  public static void setMidletVar( String name, String val )
  {
    FieldStore store = FieldStore.getInstance( "PPFieldStore" );
    String key = name.trim();
    // Example: "score" is stored under "midlet.var.score", while "a.b" is stored as given.
    if( key.indexOf( '.' ) < 0 ) store.putGroupedValue( "midlet.var", key, val );
    else store.putValue( key, val );
  }

  // Handles "nonce(n)" and "sha1(a,b,...)"; anything else is returned unchanged
  public static String evaluateFunction( String expr, Hashtable varmap )
  {
    Vector args = null;
    String func;
    int paren = expr.indexOf( '(' );
    if( paren >= 0 ) {
      func = expr.substring( 0, paren );
      // Arguments run from the first '(' to the last ')', or to the end of the text when no ')'
      // follows, and are split on commas.
      int close = expr.lastIndexOf( ')' );
      if( close < 0 ) close = expr.length();
      args = UrlUtils.split( expr.substring( paren + 1, close ), ',' );
    } else {
      func = expr;
    }

    if( func.toLowerCase().equals( "nonce" ) ) {
      // With no argument list, or with a non-numeric length, nonce yields null.
      if( args == null ) return null;
      try { return nonce( Integer.parseInt( (String)args.elementAt( 0 ) ) ); }
      catch( NumberFormatException nex ) { return null; }
    }

    if( func.toLowerCase().equals( "sha1" ) ) {
      for( int i = 0; args != null && i < args.size(); i++ ) {
        // Each argument is trimmed and looked up as a variable; an argument that resolves to null
        // keeps its original text.
        String v = getMidletVar( ((String)args.elementAt( i )).trim(), true, varmap );
        if( v != null ) args.setElementAt( v, i );
      }
      return sha1( args );
    }
    return expr;
  }

  public static String filterText( String text )
  {
    Log.log( "in filterText(text)" );
    return filterText( text, null );
  }

  // Replaces each --name-- marker with the value of that variable
  public static String filterText( String text, Hashtable varmap )
  {
    Log.log( "in filterText(text,varmap)" );
    StringBuffer output = new StringBuffer();
    int end;
    // Trace: for "Hi --name--!" with name = Bob, the loop appends "Hi ", finds the closing marker
    // at 9, appends "Bob", and continues with rest.substring(11) = "!".
    for( String rest = text; rest.length() > 0; rest = rest.substring( end + 2 ) ) {
      int start = rest.indexOf( "--" );
      if( start < 0 ) {
        output.append( rest );
        break;
      }
      output.append( rest.substring( 0, start ) );
      end = rest.indexOf( "--", start + 2 );
      if( end < 0 ) {
        // An opening "--" with no closing one is dropped, and the text after it is kept as is.
        output.append( rest.substring( start + 2 ) );
        break;
      }
      String name = rest.substring( start + 2, end );
      Log.log( "filtering " + name );
      String val = getMidletVar( name, true, varmap );
      Log.log( "value is " + val );
      if( val != null ) {
        Log.log( "output.append " + val );
        output.append( val );
      } else {
        // An unresolved name is written back as --name--, except "platform", which is removed.
        if( !name.equals( "platform" ) ) {
          output.append( "--" );
          output.append( name );
          output.append( "--" );
        }
        Log.log( "output unfiltered " + output.toString() );
      }
    }
    Log.log( "final output " + output.toString() );
    return output.toString();
  }

  // Random hex string of the given length
  public static String nonce( int length )
  {
    StringBuffer buf = new StringBuffer();
    Random random = new Random();
    random.setSeed( System.currentTimeMillis() );
    for( int i = 0; i < length; i++ ) {
      int r = random.nextInt();
      // Negatives are made positive so that r % 16 picks one of the 16 hex digits; a length of 0
      // or less returns "".
      if( r < 0 ) r = -r;
      buf.append( "0123456789abcdef".charAt( r % 16 ) );
    }
    return buf.toString();
  }

  // Hex digest of the parts joined with ':'
  private static String sha1( Vector parts )
  {
    // A null part list gives null; the bytes come from the platform default encoding.
    if( parts == null ) return null;
    StringBuffer buf = new StringBuffer();
    for( int i = 0; i < parts.size(); i++ ) {
      if( i > 0 ) buf.append( ':' );
      buf.append( (String)parts.elementAt( i ) );
    }
    Sha1Digest digest = new Sha1Digest();
    byte[] bytes = buf.toString().getBytes();
    digest.update( bytes, 0, bytes.length );
    byte[] hash = new byte[digest.getDigestLength()];
    digest.finish( hash, 0 );
    return Sha1Digest.toHex( hash );
  }
}
