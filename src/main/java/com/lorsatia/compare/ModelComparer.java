package com.lorsatia.compare;

import com.lorsatia.api.MissingElementException;
import com.lorsatia.api.DuplicateElementException;
import com.lorsatia.api.ApiException;
import com.lorsatia.api.OptionException;
import com.lorsatia.api.ProcessingException;
import com.lorsatia.api.TextValueException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelComparer{

	private static final String[] encodedStrings = new String[]{
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};

   	

// compares the key sets of left and right, optionally ignoring some declarations
public static boolean isSameContent(boolean matchAttributes, boolean matchAddElements, Node left, Node right) {
   Set left_keys = left.getKeys();
   Set right_keys = right.getKeys();
   
   // are the add declarations in right to be ignored ?
   if (matchAddElements) {
      // if so squelch them
      right_keys.remove(right.findDeclaration( encodedStrings[0] ));
      right_keys.remove(right.findDeclaration( encodedStrings[1] ));
   }
   // are attributes to be ignored?
   if (matchAttributes) {
      // if so squelch them
      left_keys.remove(left.findDeclaration( encodedStrings[2] ));
      right_keys.remove(right.findDeclaration( encodedStrings[2] ));
   }

   // compare the key sets
   return left_keys.equals(right_keys);       
}


/**
 * Emit all elements in n1 with disregard to matching.
 */
public static void emitEach(Node n1, XmlWriter output) {

   for (Iterator i = n1.getKeys().iterator(); i.hasNext();) {
      ElementInfo ei = (ElementInfo) i.next();
      output.addDeclaration(ei);
   }
}


/** 
 * Report all element differences between left and right to output.
 */
public static void diffElements(ComparisonContext context, Node left, Node right, XmlWriter output) {

	// handle difference at the attribute level
	if (context.options.isAttributeMode()) {
		
		// get the attributes maps
		Map lmap = left.getMap();
		Map rmap = right.getMap();
		Set lkeys = new HashSet(lmap.keySet());
		Set rkeys = rmap.keySet();
		    
		// collect common attributes
		lkeys.retainAll(rkeys);

	    Iterator biter = lkeys.iterator();
	    while (biter.hasNext() ) {
	        String key = (String) biter.next();
	        
	        ElementInfo ei1 = (ElementInfo)lmap.get(key);
	        ElementInfo ei2 = (ElementInfo)rmap.get(key);
	        
	        if ( ei1.equals(ei2)) {
                // write matching info only if unchanged items are shown or the root matches
	            if (context.options.isShowUnchanged() || ei1.getExpandedName().equals(encodedStrings[17] )) {
	               output.addDeclaration( ei1 ); 
	            }
	            lmap.remove(key);
	            rmap.remove(key);
	        }
	    }
	    
	    if (lmap.size() > 0 || rmap.size()  > 0) {    
	        
	        Set bset = new HashSet(lmap.keySet());
	        bset.retainAll(rmap.keySet());

	        output.addName(encodedStrings[8]); 

	    	if (lmap.size() == 0) {	
	    		output.startTag("");
	    	} else if (rmap.size() == 0) {	
	    		output.startTag("");
	    	} else {
	       		output.startTag(encodedStrings[4]);
	    	}
	
	        for (biter = bset.iterator();biter.hasNext();) {
	        
	            String key = (String) biter.next();

	            ElementInfo mi1 = (ElementInfo)lmap.get(key);
            	ElementInfo mi2 = (ElementInfo)rmap.get(key);
            	
	                if (mi1.getNamespaceUri() == null || mi1.getNamespaceUri().equals("")) {
	                    output.addName(encodedStrings[16] + mi1.getLocalName());
	                } else {
		                if (mi1.getNamespaceUri().equals(encodedStrings[15])) {
    		                output.addName(encodedStrings[18] +  mi1.getLocalName());
		                } else {
		                	context.resolver.addMapping(mi1.getNamespaceUri(),mi1.getPrefix(),true);
	                    	output.addName(mi1.getExpandedName());
    	                }
	                }
                
                output.startTag( encodedStrings[4]);
	                output.addName(encodedStrings[14]);
    	            output.startTag("");
        	            output.addText(mi1.getValue());
            	    output.closeElement();
            	    output.addName(encodedStrings[14]);
                	output.startTag("");
                	    output.addText(mi2.getValue());
                	output.closeElement();
                output.closeElement();
	            

	            // delete the key from each map
	            lmap.remove(key);
	            rmap.remove(key);
	        }
	        
	        for (biter = lmap.values().iterator();biter.hasNext();) {
	            ElementInfo mi1 = (ElementInfo) biter.next();
	            
	                if (mi1.getNamespaceUri() == null || mi1.getNamespaceUri().equals("")) {
	                    output.addName(encodedStrings[16] + mi1.getLocalName());
	                } else {
		                if (mi1.getNamespaceUri().equals(encodedStrings[15])) {
    		                output.addName(encodedStrings[18] +  mi1.getLocalName());
		                } else {
		                	context.resolver.addMapping(mi1.getNamespaceUri(),mi1.getPrefix(),true);
                        	output.addName(mi1.getExpandedName());

    	                }	                
	                }
            
	            output.startTag("");
    	            output.addName(encodedStrings[14]);
        	        output.startTag("");
            	        output.addText(mi1.getValue());
                	output.closeElement();
                output.closeElement();
	        }

	        for (biter = rmap.values().iterator();biter.hasNext();) {
	            ElementInfo mi1 = (ElementInfo) biter.next();

	                if (mi1.getNamespaceUri() == null || mi1.getNamespaceUri().equals("")) {
	                    output.addName(encodedStrings[16] + mi1.getLocalName());
	                } else {
		                if (mi1.getNamespaceUri().equals(encodedStrings[15])) {
    		                output.addName(encodedStrings[18] +  mi1.getLocalName());
		                } else {
		                	context.resolver.addMapping(mi1.getNamespaceUri(),mi1.getPrefix(),true);
                        	output.addName(mi1.getExpandedName());
    	                }
	                }

	            output.startTag("");
	                    
    	            output.addName(encodedStrings[14]);
        	        output.startTag("");
            	        output.addText(mi1.getValue());
                	output.closeElement();
        
            output.closeElement();
            }
	      
	    
	        output.closeElement();  
	    } 
	   
	    return; 
	}


    // write out identical nodes in a batch
    // calculate l_add, r_add values for elements in left, not in right etc
    Set k1 = left.getKeys();
    Set k2 = right.getKeys();
    HashSet objs = new HashSet(k1);
    HashSet l_add = new HashSet(k1);
    HashSet r_add = new HashSet(k2);
    // determine the common keys and the keys found on one side only
    
    objs.retainAll(k2);
    l_add.removeAll(k2);
    r_add.removeAll(k1);

    for (Iterator i = objs.iterator();i.hasNext();) {
    	ElementInfo ei = (ElementInfo) i.next();
    	if (context.options.isShowUnchanged() || ei.getExpandedName().equals(encodedStrings[17])) {
        	output.addDeclaration( ei );
               }   	
    }
   String s1 = "";
   String s2 = "";
   
    // collect the formatted nodes found only in the left and only in the right
    for (Iterator i = l_add.iterator();i.hasNext();) {
    	s1 += formatAttribute(context,(ElementInfo) i.next());
    }
    for (Iterator i = r_add.iterator();i.hasNext();) {
    	s2 += formatAttribute(context,(ElementInfo) i.next());
    }
    
    
    if (!s1.equals("")) {
    	output.setParameter(encodedStrings[10], s1.substring(1));
    }

    if (!s2.equals("")) {
    	output.setParameter(encodedStrings[11], s2.substring(1));
    }

}

/**
 * Writes the elements of left, checking them against the add declarations of right.
 */

public static void processAdditions(ComparisonContext context,Node left, Node right, boolean is_left, XmlWriter output) throws ProcessingException {
    Map lmap = null;
    Map rmap  = null;
    
    lmap = left.getMap();
    boolean has_l_add = right.matchesName(encodedStrings[10]);
    boolean has_r_add = right.matchesName(encodedStrings[11]);
    if ( (is_left && has_l_add) || (!is_left && has_r_add)) {
       if (is_left) {
       		rmap = right.findDeclaration(encodedStrings[10]).parsePairMap();
       } else {
       		rmap = right.findDeclaration(encodedStrings[11]).parsePairMap();
       }
       // the match set is obtained by matching the keys
       
       Set mset = new HashSet(rmap.keySet());
       for (Iterator i = mset.iterator(); i.hasNext();) {
            String key = (String) i.next();
            
            if(lmap.containsKey(key)) {
            	// the destination key exists, check that the value is the same
            	if ( !((ElementInfo)lmap.get(key)).getValue().equals (
            		   ((ElementInfo)rmap.get(key)).getValue())) {
            		OptionException e = new OptionException(left, ((ElementInfo)rmap.get(key)).getQualifiedName() );
					context.output.error(e);
    				throw e;
			
            	}
    			// don't write out any matching elements
            	lmap.remove(key);
       		} else {
       			// the element does not exist in the left
       			MissingElementException e = new MissingElementException(left, ((ElementInfo)rmap.get(key)).getQualifiedName());;
				context.output.error(e);
    			throw e;            			   				
    		}
       }
  }     
  // write out all other elements
  
	Set objs = left.selectKeys(lmap);
        
  for (Iterator i = objs.iterator();i.hasNext();) {
    	ElementInfo ei = (ElementInfo) i.next();
       	output.addDeclaration( ei );
       }    
	// write out stray elements, alternates. Look for duplicates
	if ((is_left && has_r_add) || (!is_left && has_l_add)) {
       Set rset;
       if (is_left) {
       		rset = right.findDeclaration(encodedStrings[11]).parsePairs();
       } else {
       		rset = right.findDeclaration(encodedStrings[10]).parsePairs();
       } 
       
    	for (Iterator i = rset.iterator();i.hasNext();) {
    		ElementInfo ei = (ElementInfo) i.next();
    		// does the left contain this key ?
      		if(left.selectMap(objs).containsKey(ei.getExpandedName())) {
				DuplicateElementException e = new DuplicateElementException(left,ei.getQualifiedName());
				context.output.error(e);
    			throw e;      			
       		} else {
       			// output the element
       			output.addDeclaration(ei);
    		}
       	}     
	 }            
}

/**
 * Process children that are from a list
 */

public static void mergeChildren(ComparisonContext context,Node left, Node right, boolean is_left, XmlWriter output) throws ProcessingException {
    Map lmap = left.getMap();
	Node lnode = null;
    List alist = right.getChildren();

	
	if (alist.size() > 0) {
		// if the node is a list, validate the children against the left
		
		lnode = (Node) alist.get(0);
		if (lnode.getTypeName().equals(encodedStrings[8])) {
			Iterator lits = lnode.getChildren().listIterator();
			while (lits.hasNext()) {
				
				Node n1 = (Node)lits.next();
				String nam = n1.findDeclaration( encodedStrings[0]).getValue();
				List siblings = n1.getChildren();
				String key = n1.getTypeName();
				                    
				// use a special name for the add arguments
				if (n1.getNamespaceUri().equals(encodedStrings[7])) {
					key = encodedStrings[6] + n1.getLocalName();
				} else if (n1.getNamespaceUri().equals(encodedStrings[5])) {
					key = encodedStrings[3] + n1.getLocalName();
				} 
				

				if (!(nam.equals(is_left ? "" : "")) && (lmap.containsKey(key))) {
                    String rvalue = null;
					// extract the value and compare with the left
			        List kids = n1.getChildren();
			        Iterator i = kids.iterator();
					// the last matching child supplies the value
					while (i.hasNext()) {
                        Node n = (Node) i.next();
                        String name = n.findDeclaration( encodedStrings[0]).getValue();
                        if (name.equals(is_left ? "" : "")) {
                            rvalue = ((n.getAttributes().size() > 0) ? ((TextNode)n.getAttributes().get(0)).getTextContent() : "");
                        }
                    }
					// the value must match the left value
                    if (!(((ElementInfo)lmap.get(key)).getValue()).equals(rvalue)) {
                    	OptionException e = new OptionException(left,n1.getValue());
						context.output.error(e);
    					throw e; 
                    }
				} else if (!nam.equals(is_left ? "" : "")) {
                	MissingElementException e = new MissingElementException(left,n1.getValue());
					context.output.error(e);
    				throw e;                     	
				}

                                    
				// merge any match binding or remove any add nodes
				if (nam.equals(encodedStrings[4])) {
					lmap.remove(key);
					for (Iterator i = siblings.iterator();i.hasNext();) {
						
						n1 = (Node)i.next();
	            	    nam = n1.findDeclaration( encodedStrings[0]).getValue();
						if ((nam.equals(is_left ? "" : ""))) {
        	    	    	output.setParameter(key, ((TextNode)n1.getAttributes().get(0)).getTextContent());
        	        	}
            	    }
         		}

            	else if ((nam.equals(is_left ? "" : ""))) {
                	n1 = (Node)siblings.get(0);
                    String rvalue = null;
                    // use empty string if no attribute is defined
                    if (n1.getAttributes().size() > 0 ) {
                        rvalue = ((TextNode)n1.getAttributes().get(0)).getTextContent();
                    } else {
                    	rvalue = "";
                    }
                    // the key must not already exist in the left
                    if (left.getMap().containsKey(key)) {
                    	 DuplicateElementException e = new DuplicateElementException(left,n1.getValue());
						context.output.error(e);
    					throw e;        
                        
                  	}
                    
                    output.setParameter(key, rvalue);
				}
                else if ((nam.equals(is_left ? "" : ""))) {
                	lmap.remove(key);
                } else {
                    // unexpected name
                    System.out.println( encodedStrings[9]);
                }
            }
        }
	}
	Set valueSet = left.selectKeys(lmap);
	// process the remaining left keys
   	for (Iterator i = valueSet.iterator();i.hasNext();) {
    	ElementInfo ei = (ElementInfo) i.next();
        output.addDeclaration( ei );
    }
}








/**
 * Checks that the value is a sequence of name=quoted-value pairs.
 */
public static void validateValue(ComparisonContext context, ElementInfo e1) throws ProcessingException {
	String tvalue = e1.getValue().trim();
	int curr = 0;
	int con = 0x22;
	boolean res = tvalue.length() > 0;
    while (res && (curr < tvalue.length()) && (( res = tvalue.indexOf('=',curr) > curr))) {
        // skip space after the '='
        con = tvalue.indexOf('=',curr) + 1;
        while ((con < tvalue.length())&&(Character.isSpaceChar(tvalue.charAt(con)))) {
            con++;
        }
        res = con < tvalue.length();
        if (res) {
            // the value ends at the next occurrence of its opening quote
            int close = tvalue.indexOf(tvalue.charAt(con), con + 1);
            res = close > 0;
            if (res) {
                curr = close + 1;
                // skip space before the next pair
                while ((curr < tvalue.length())&&(Character.isSpaceChar(tvalue.charAt(curr)))){
                    curr++;
                }
            }
        }
    } 
                          
    if (!res) {
		TextValueException e = new TextValueException(e1.getPath());
		context.output.error(e);
		throw e;
    }
}


/** generate a space-prefixed name and value, quoted with a character not found in the value
 */
public static String formatAttribute(ComparisonContext context,ElementInfo ei) {
   String val = ei.getValue();
   int  i = 0;
   char quoi;
   boolean res;
    // take the first quote character that does not occur in the value
    do {
        quoi = Constants.emptyChars[i++];
        res = val.indexOf(quoi) == -1;
    } while (!res && i < 16);
    if (!res) {
    	throw new ApiException(encodedStrings[13] + val + encodedStrings[12]);
    } else {
    	return " "+ei.getQualifiedName()+"" +quoi+val+quoi;
    }
}

        private static char[] toChars(String str){
                char[] value = str.toCharArray();
                if (value.length == 1) value[0] = (char) (value[0] ^ 0x8);
                return value;
        }
        
        private static String decode(char value[]){
                for ( int x=0, y=value.length; x<y; x++ ) {
                        int key;
                        switch (x % 5) {
                                case 0: key = 0x36; break;
                                case 1: key = 0x48; break;
                                case 2: key = 0x75; break;
                                case 3: key = 0x62; break;
                                default: key = 0x08; break;
                        }
                        value[x] = (char)(value[x] ^ key);
                }
                return ( new String(value)).intern();
        }       
}
