/*
 * Runs a two-input XML comparison and writes its result to a JAXP Result. compare is synchronized
 * and builds a fresh ComparisonContext for each call. It copies the stored options into that
 * context, sends failures to the error listener, and checks the license before either input is
 * read. runComparison then parses both inputs and rejects roots whose type names differ. compare
 * next picks a writing strategy from declarations on the second input's root and serializes
 * through the context's XmlWriter. Each failure is passed to the listener's fatalError before it
 * is thrown.
 */
package com.lorsatia.api;

import com.lorsatia.codec.LicenseData;
import com.lorsatia.codec.LicenseManager;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.ContentDiffer;
import com.lorsatia.compare.DiffNode;
import com.lorsatia.compare.ElementInfo;
import com.lorsatia.compare.ModelComparer;
import com.lorsatia.compare.TreeMerger;
import com.lorsatia.compare.Node;
import com.lorsatia.compare.XmlDiffTraversal;
import com.lorsatia.compare.XmlWriter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Compares two sources and writes the result of the comparison.
 */

class ComparisonEngine extends BaseComparator {
	
	private com.lorsatia.compare.XmlComparator sourceParser; /* parser for the first input */
  private com.lorsatia.compare.XmlComparator otherParser; /* parser for the second input */
  private XmlWriter    resultBuilder; /* writes the result of the comparison */
  private ErrorListener2 errorListener; /* the currently registered error listener */
	  
  /**
   * Replaced at the start of every compare call; runComparison, checkParser and createComparator
   * all read it, so they may only run after compare has set it.
   */
  private ComparisonContext context;
  /**
   * All three options default to true. setFeature changes them and the next compare call reads
   * them.
   */
  private boolean ignoreWhitespace = true;
  private boolean reportMoves = true;
  private boolean trackChanges = true;
  /**
   * Feature names that setFeature and getFeature match with equals; any other name is rejected.
   */
  private static final String IGNORE_WHITESPACE_FEATURE; private static final String REPORT_MOVES_FEATURE; private static final String TRACK_CHANGES_FEATURE; 
  /**
   * Property names that setProperty drops without error or storage.
   */
  private static final String RESERVED_PROPERTY; private static final String OTHER_RESERVED_PROPERTY;
  /**
   * Raw map passed to both parsers' compare calls; setProperty fills it and a repeated name
   * overwrites the earlier value.
   */
  private  final Map properties = new HashMap(); /* a set of properties */
	/**
	 * Message texts the rest of the class reads by index 0 to 9.
	 */
	private static final String[] STRINGS;
	static {
		// Fills the static constants once, at class load, through the two decode helpers; STRINGS
		// gets exactly ten entries.
		String[] expanded = new String[10];
		TRACK_CHANGES_FEATURE = decodeString(decodeChars(""));
		IGNORE_WHITESPACE_FEATURE = decodeString(decodeChars(""));
		REPORT_MOVES_FEATURE = decodeString(decodeChars(""));
		RESERVED_PROPERTY = decodeString(decodeChars(""));
		OTHER_RESERVED_PROPERTY = decodeString(decodeChars(""));
		expanded[0] = decodeString(decodeChars(""));
		expanded[1] = decodeString(decodeChars(""));
		expanded[2] = decodeString(decodeChars(""));
		expanded[3] = decodeString(decodeChars(""));
		expanded[4] = decodeString(decodeChars(""));
		expanded[5] = decodeString(decodeChars(""));
		expanded[6] = decodeString(decodeChars(""));
		expanded[7] = decodeString(decodeChars(""));
		expanded[8] = decodeString(decodeChars(""));
		expanded[9] = decodeString(decodeChars(""));
		STRINGS = expanded;
	}
  
  public ErrorListener2 getErrorListener()
  {
    return this.errorListener;
  }
  
  /**
   * A null listener stays null only until the next compare, which then installs a new
   * ErrorReporter and keeps it.
   */
  public void setErrorListener(ErrorListener2 listener)
  {
    errorListener = listener;
  }

  /**
   * A null name throws IllegalArgumentException. A matching name sets its flag and returns, and an
   * unmatched name throws UnknownFeatureException. The new value is read by the next compare call.
   */
  public void setFeature(String featureName, boolean value) throws UnknownFeatureException
  {
      boolean debug = ProcessingException.debugMode;
    if (featureName == null)
      throw new IllegalArgumentException(STRINGS[0]);
    if (featureName.equals(IGNORE_WHITESPACE_FEATURE))
    {
      this.ignoreWhitespace = value;
      if(!debug)return; 
    }
    if (featureName.equals(REPORT_MOVES_FEATURE))
    {
      this.reportMoves = value;
      if(!debug)return; 
    }
    if (featureName.equals(TRACK_CHANGES_FEATURE))
    {
      this.trackChanges = value;
      if(!debug)return; 
    }
    throw new UnknownFeatureException(STRINGS[1]);
  }

	/**
	 * Mirrors setFeature: a null name throws IllegalArgumentException, the three known names
	 * return their flags, and any other name throws UnknownFeatureException.
	 */
	public boolean getFeature(String featureName) throws UnknownFeatureException
	{
		if (featureName == null)
			throw new IllegalArgumentException(STRINGS[0]);
		if (featureName.equals(IGNORE_WHITESPACE_FEATURE))
			return this.ignoreWhitespace;
		if (featureName.equals(REPORT_MOVES_FEATURE))
			return this.reportMoves;
		if (featureName.equals(TRACK_CHANGES_FEATURE))
			return this.trackChanges;
		else
			throw new UnknownFeatureException(STRINGS[1]);
	}

  /**
   * There is no null check, so a null name fails in equals with a NullPointerException. The two
   * reserved names are ignored, and every other name is stored, replacing any earlier value.
   */
  public void setProperty(String name,Object value) throws UnknownFeatureException {
    if (name.equals(RESERVED_PROPERTY) || name.equals(OTHER_RESERVED_PROPERTY))
    return; properties.put(name,value); 
  }

	/**
	 * Never returns a value: a null name throws IllegalArgumentException and every other name
	 * throws UnknownFeatureException, so stored properties cannot be read back here.
	 */
	public Object getProperty(String name)
			throws UnknownFeatureException {
		if (name == null)
			throw new IllegalArgumentException(STRINGS[0]);
		throw new UnknownFeatureException(STRINGS[9]);
	}
  
  private void runComparison(Source left, Source right) throws ProcessingException
  {
    // The same listener goes to both parsers, so parse errors reach whatever compare installed.
    ErrorListener2 listener = getErrorListener();
    // The second (right) input is parsed first, into otherParser, with failOnError set to true.
    this.otherParser = context.getLeftOrdering(); 
    this.otherParser.setFailOnError(true); 
    this.otherParser.compare(right,listener,properties); checkParser(otherParser);
    // The first (left) input goes to sourceParser with failOnError set to false; each parser is
    // checked right after its own parse.
    this.sourceParser = context.getRightOrdering();
    this.sourceParser.setFailOnError(false); 
    this.sourceParser.compare(left,listener,properties); checkParser(sourceParser);
    
    Node otherTree = this.otherParser.getRoot();
    Node sourceTree = this.sourceParser.getRoot();
      
      // Equal root type names are the only success path: the context lists are cleared and the
      // method returns.
      if (sourceTree.getTypeName().equals(otherTree.getTypeName())) {
      this.context.clearLists();
      return; }

		// Otherwise both roots' values and type names go into a MismatchException, which is
		// reported as fatal and then thrown.
		MismatchException mismatch = new MismatchException(sourceTree.getValue()
				,otherTree.getValue(),sourceTree.getTypeName()
				,otherTree.getTypeName());
		context.getOutput().fatalError(mismatch);
		throw mismatch;
    }
    
  /**
   * Rejects two inconsistent parser states: ready but not finished throws MissingInputException,
   * and finished but not ready throws MissingOutputException. Both states are reported as fatal
   * first. In every other state the root is visited as a tree. A finished parser then gets a no-op
   * visit when moves are reported, or an expression visit otherwise.
   */
  private void checkParser(com.lorsatia.compare.XmlComparator parser) throws ProcessingException
  {
      boolean debug = ProcessingException.debugMode;
      if ((parser.isReady()) && (!parser.isFinished())) {
          MissingInputException missingInput = new MissingInputException(parser.getName());
          this.context.getOutput().fatalError(missingInput);
          throw missingInput;
      }
      if ((!parser.isReady()) && (parser.isFinished())) {
          MissingOutputException missingOutput = new MissingOutputException(parser.getName());
          this.context.getOutput().fatalError(missingOutput);
          throw missingOutput;
      }
      XmlDiffTraversal.visitTree(this.context, parser.getRoot());
      if (parser.isFinished()) {
          if (this.context.getOptions().isReportMoves()) {
              XmlDiffTraversal.visitNoop(this.context, parser.getRoot());
              if(!debug) return; 
          }
          XmlDiffTraversal.visitExpression(this.context, parser.getRoot());
      }
  }

  /**
   * Synchronized because every call replaces the shared context, parser and writer fields; two
   * concurrent calls would mix their state.
   */
  public synchronized void compare(Source first,Source second,Result output) throws ProcessingException {
      boolean debug = ProcessingException.debugMode;
      // Discards all state left by an earlier call.
      this.context = new ComparisonContext();
      new XmlDiffTraversal();
      new ContentDiffer();
      new ModelComparer();
      XmlComparator.verifySignature(getClass());
    
      // Options are reset and then refilled from this object's flags. ignoreWhitespace is not
      // copied here; it is passed straight to the writing calls below.
      this.context.getOptions().reset();
      this.context.getOptions().setReportMoves(this.reportMoves);
      this.context.getOptions().setTrackChanges(this.trackChanges);
      this.context.getResolver().init();
      if (this.errorListener == null)
            setErrorListener(new ErrorReporter());
        // Must come before createComparator, whose error paths report through context.getOutput().
        this.context.setOutput(this.errorListener);
      // Runs before runComparison, so a failed license check stops the call before either input is
      // parsed.
      createComparator();
      runComparison(first,second);
      this.context.clearLists();
      this.resultBuilder = this.context.getDiff();
      // Handler slot 0 gets the first input's parser and slot 1 the second's; finish() runs before
      // any node is written.
      this.resultBuilder.setHandler(0,this.sourceParser);
      this.resultBuilder.setHandler(1,this.otherParser);
    this.resultBuilder.finish();
    
      // Exactly one writing strategy runs, and each branch leaves the labelled block when done.
      // Every choice depends on declarations found on the second input's root.
      writing: {
      // Which declaration and expected value are tested depends on reportMoves. On a match, the
      // first input's root is written whole as a DiffNode and the child lists are not compared.
      if((!this.context.getOptions().isReportMoves() 
      && this.otherParser.getRoot().findDeclaration(STRINGS[3]).getValue().equals(STRINGS[8]))
      || (this.context.getOptions().isReportMoves() 
      && this.otherParser.getRoot().findDeclaration(STRINGS[2]).getValue().equals(STRINGS[6]))) {
        this.resultBuilder.writeNode(0,(DiffNode)this.sourceParser.getRoot());
        if(!debug) break writing; 
      }
      
      // With moves reported, the Alt variants are used: writeSequenceAlt when the declaration
      // exists and equals STRINGS[4], otherwise compareChildListsAlt. A missing declaration falls
      // to the else branch.
      if (this.context.getOptions().isReportMoves())
      {
        ElementInfo diffType = this.otherParser.getRoot().findDeclaration(STRINGS[7]);
        if ((diffType != null) && (diffType.getValue().equals(STRINGS[4])))
        {
          TreeMerger.writeSequenceAlt(this.context,this.sourceParser.getRoot(),this.otherParser
          .getRoot(),this.ignoreWhitespace,this.resultBuilder); if(debug)
          ContentDiffer.compareChildListsAlt(this.context,this.sourceParser
          .getRoot(),this.otherParser.getRoot(),this.ignoreWhitespace,this.resultBuilder); 
        } else
          ContentDiffer.compareChildListsAlt(this.context,this.sourceParser.getRoot(),
            this.otherParser.getRoot(),this.ignoreWhitespace,this.resultBuilder); if(!debug) break writing; 
        }
      
      // Without moves, writeSequence is chosen when the declaration value equals STRINGS[5];
      // calling equals on the constant makes a null value choose compareChildLists.
      String diffType = this.otherParser.getRoot().findDeclaration(STRINGS[3]).getValue();
      if(STRINGS[5].equals(diffType))
      {
        TreeMerger.writeSequence(this.context,this.sourceParser.getRoot(),this.otherParser
         .getRoot(),this.ignoreWhitespace,this.resultBuilder); if(debug)
         ContentDiffer.compareChildLists(this.context,
         this.sourceParser.getRoot(),this.otherParser.getRoot(),
         this.ignoreWhitespace,this.resultBuilder); 
      } else {
        ContentDiffer.compareChildLists(this.context,this.sourceParser.getRoot(),
            this.otherParser.getRoot(), this.ignoreWhitespace,this.resultBuilder); 
      }
      }
      
    // Output formatting is fixed here: pretty printing is off and indentation follows
    // ignoreWhitespace. The result is then written with the same listener that received parse
    // errors.
    this.resultBuilder.setPrettyPrint(false);
    this.resultBuilder.setIndent(this.ignoreWhitespace);
    this.context.getOptions().setReportMoves(this.reportMoves);
    this.resultBuilder.writeTo(output, this.errorListener);
  }
  /**
   * Loads and validates the license through the factory's LicenseManager. Each codec exception
   * type is turned into its own api exception, which is reported to context.getOutput() as fatal
   * and then thrown; a successful load returns the LicenseData.
   */
  private LicenseData createComparator() throws ProcessingException {
	  LicenseManager manager = ComparatorFactoryImpl.getLicenseManager(); Object data = null;
	try { return manager.loadAndValidateLicense();
  } catch (com.lorsatia.codec.UnspecifiedException e){
    FactoryConfigException creationException = new FactoryConfigException(manager.getProductInfo().getProductName());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.SuffixedException e){
    FactoryParseException creationException = new FactoryParseException(e.getSuffix(),e.buildMessage());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.ProcessorException e){
    FactoryInitException creationException = new FactoryInitException(e.getProcessors(),e.getLevel());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (SecurityException e){
    SecurityFailureException creationException = new SecurityFailureException(e);
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.ExpiryException e){
    FactoryLoadException creationException = new FactoryLoadException(e.getTimestamp());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.TimestampException e){
    FactoryCreationException creationException = new FactoryCreationException(e.getTimestamp());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.CodecException e){
    PlainException creationException = new PlainException(e.getMessage());
    context.getOutput().fatalError(creationException); throw creationException;
  } catch (com.lorsatia.codec.LocatedException e){
    FactoryStateException creationException = new FactoryStateException(e.getLocation(),e.getDetail());
    context.getOutput().fatalError(creationException); throw creationException;
  }
}
  
	/**
	 * Turns the text into a char array. Only a one-character input is XORed with a fixed key here;
	 * longer inputs are left as they are.
	 */
	private static char[] decodeChars(String obfuscated) {
		char[] chars = obfuscated.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x52);
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five keys, chosen by the index modulo 5 and repeating
	 * every five chars. The result is interned, so equal texts share one String instance.
	 */
	private static String decodeString(char[] chars) {
		int len = chars.length, i = 0;
		while (i < len) {
			int k = 0;
			switch (i % 5) {
			case 0:
				k = 75;
				break;
			case 1:
				k = 115;
				break;
			case 2:
				k = 42;
				break;
			case 3:
				k = 64;
				break;
			default:
				k = 82;
				break;
			}
			chars[i] = (char) (chars[i++] ^ k);
		}
		return new String(chars).intern();
	}
}
