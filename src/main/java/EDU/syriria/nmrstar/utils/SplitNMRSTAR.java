/*
 * Copies a STAR token stream back out as text, sending each token to one of two print streams: to
 * the chosen saveframe's file while fInSf is set, and to the other output otherwise. A
 * SplitNMRSTAR is built with the saveframe name. split then opens the input and both outputs and
 * hands a STARLexer to parse. parse switches on each token code, updates fInSf, fInLoop and the
 * counters, and writes through print, println and printValue. Data values are re-quoted with
 * QuoteString.quote, so their quoting can differ from the input's.
 */
package EDU.syriria.nmrstar.utils;

import EDU.syriria.sansj.STARLexer;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * This class copies one named saveframe of an NMR-STAR file into
 * a separate file; everything else goes to the other output.
 *
 */

public class SplitNMRSTAR 
{

    // whether or not we are currently in a saveframe
    private boolean fInSf = false;

    // the file to save our output saveframe to
    private PrintStream fSFout = null;

    // the file to save other output to
    private PrintStream fOut = null;

    // the name of the saveframe to output
    private String fSFname = null;

    // are we in a loop
    private boolean fInLoop = false;

    // is this the first value in a loop row
    private boolean fFirstVal = false;

    /**
     * fColCount counts the tag tokens seen in the current loop, and printValue breaks a row after
     * that many values; both counters return to zero when the loop ends.
     */
    private int fColCount = 0;
    private int fValCount = 0;

    public SplitNMRSTAR(String saveName) {
	// The prefix is added here so that parse can compare token text directly with fSFname; the
	// name foo gives save_foo.
	fSFname = "save_" + saveName;
    }

    /**
     * A null inputFile reads standard input and a null outFile writes standard output, but
     * saveFile has no default. Both output streams are closed after parsing, so a null outFile
     * closes standard output too. Any exception is printed and false is returned.
     */
    public boolean split(String inputFile, String saveFile, String outFile) {
	try {
	    STARLexer lexer;
	    InputStream in;

	    if(inputFile == null)
		in = System.in;
	    else
		in = new FileInputStream(inputFile);

	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    
	    lexer = new STARLexer(reader);

	    fSFout = new PrintStream(new FileOutputStream(saveFile));

	    if(outFile == null) 
		fOut = System.out;
	    else
		fOut = new PrintStream(new FileOutputStream(outFile));

	    parse(lexer);

	    fSFout.flush();
	    fSFout.close();
	    fOut.flush();
	    fOut.close();

	    return true;

	} catch( Exception e ) {
	    System.err.println( e.getLocalizedMessage() );
	    e.printStackTrace();
	}

	return false;
    }

    /**
     * Assumes the same state as the STAR lexer, and prints
     * a string to one of the output files
     */

    private void println(String text) {
	// Routing depends on fInSf at the moment of the call, so parse sets or clears the flag before
	// or after printing to choose which file gets each boundary line.
	if(fInSf) fSFout.println(text);
	else fOut.println(text);
    }

    private void print(String text) {
	if(fInSf) fSFout.print(text);
	else fOut.print(text);
    }

    // prints format strings for in/out loops
    private void printValue(String text) {

	// Inside a loop, values share a line, each preceded by a tab, and a line break starts a new
	// row whenever fValCount reaches fColCount. With three tags and values a b c d, the output is
	// a blank line, then tab a tab b tab c, then a line break before tab d. Outside a loop, each
	// value ends its own line.
	if(fInLoop) {
	    if(fFirstVal) {
		println("");
		fFirstVal = false;
	    }

	    if(fValCount == fColCount) {
		println("");
		fValCount = 0;
	    }

	    print("\t");
	    print(QuoteString.quote(text));
	    fValCount++;
	}
	else {
	    print("\t");
	    println(QuoteString.quote(text));
	}
    }

    public boolean parse(STARLexer lexer) {

	int yylex;
	String text;

	try {
	    do {
		// The loop ends when the lexer returns -1, and that code also reaches the default branch,
		// so its text is printed once.
		yylex = lexer.yylex();
		
		switch(yylex) {
		    
		// Code 0 closes the lexer and stops parsing with false, while code 1 is only reported and
		// parsing goes on.
		case 0:
		    System.err.println("Syntax error at line "+lexer.getLine()
				       +" column "+lexer.getColumn()+": "+lexer.yytext());
		    lexer.yyclose();
		    return false;
		    
		case 1:
		    System.err.println("Scanner warning at line "+lexer.getLine()
				       +" column "+lexer.getColumn()+": "+lexer.yytext());
		    break;

		case 4: // leaves the saveframe after printing
		    println(lexer.yytext());
		    fInSf = false;
		    break;

		// If this token arrives while already in the saveframe, a blank line and save_ are first
		// written to the saveframe file before it is left. When the text equals fSFname, the flag
		// is set before printing, so the data_ header and the token go to the saveframe file; the
		// name foo gives the header data_save_foo.
		case 5: // compared against the saveframe name
		    text = lexer.yytext();
		    if(fInSf) { 
			println(""); 
			println("save_"); 
			fInSf = false; 
		    }

		    if(fSFname.equals(text)) {
			fInSf = true;
			println("data_"+text);
			println("");
		    }

		    println(text);
		    break;

		// Only the flags are set here; the counters were zeroed by the field initialisers or when
		// the previous loop ended.
		case 6:
		    fInLoop = true;
		    fFirstVal = true; // the first value needs a line break before it
		    println(lexer.yytext());
		    break;
		    
		case 7:
		    fInLoop = false;
		    fColCount = 0;
		    fValCount = 0;
		    println("");
		    println(lexer.yytext());
		    break;

		// Inside a loop, each such token goes on its own indented line and counts as a column.
		// Outside a loop it is printed with no newline, so the value that follows lands on the
		// same line.
		case 8:
		    
		    if(fInLoop) {
			println("\t"+lexer.yytext());
			fColCount++;
		    }
		    else print(lexer.yytext());

		    break;

		case 9:
		case 10:

		    printValue(lexer.getText());
		    break;

		// One leading newline is dropped before re-quoting, since quoteForSTAR adds its own line
		// breaks around the semicolons when the value still needs that style.
		case 11:

		    if(lexer.getText().substring(0,1).equals("\n"))
			printValue(lexer.getText().substring(1));
		    else
			printValue(lexer.getText());

		    break;
		    
		case 12:
		case 13:
		    printValue(lexer.yytext());
		    break;

		default: 
		    println(lexer.yytext());
		}
		
	    } while(yylex != -1);

	} catch( Exception e ) {
	    System.err.println( e.getLocalizedMessage() );
	    e.printStackTrace();
	    return false;
	}	

	return true;
    }

    public static void usage() {
        System.out.println("Usage: java EDU.syriria.nmrstar.utils.SplitNMRSTAR -n NAME -s FILE [-i FILE] [-o FILE]");
        System.out.println("  -n NAME: name of the saveframe to save into "
                +"separate file (without leading save_)");
        System.out.println("  -s FILE: filename to save the savefrrame to");
        System.out.println("  -i FILE: input file (default: stdin)");
        System.out.println("  -o FILE: output file (default: stdout)");
    }

    public static void main( String[] args ) 
    {
	try {

	    // In the option string, a letter followed by a colon takes an argument; -h or any unknown
	    // option prints the usage text and returns.
	    Getopt getopt = new Getopt(
	              "EDU.syriria.nmrstar.dictionary.Load", args, "hn:s:i:o:");
	    int opt;
	    
	    String saveName = null;
	    String saveFile = null;
	    String inFile = null;
	    String outFile = null;

	    while((opt = getopt.getopt())!= -1){
		
		switch(opt) {
		    
		case 'n':
		    saveName = getopt.getOptarg();
		    break;
		    
		case 's':
		    saveFile = getopt.getOptarg();
		    break;
		    
		case 'i':
		    inFile = getopt.getOptarg();
		    break;

		case 'o':
		    outFile = getopt.getOptarg();
		    break;

		case 'h':
		    usage();
		    return;

		default:
		    usage();
		    return;

                }
            }

            // -n and -s are both required, and without them nothing is read or written.
            if(saveName == null || saveFile == null) {
                usage();
                return;
            }

	    SplitNMRSTAR splitter = new SplitNMRSTAR(saveName);

	    splitter.split(inFile, saveFile, outFile);

	} catch( Exception e )  {
	    System.err.println( e.getLocalizedMessage() );
	    e.printStackTrace();
	}
    }

}
