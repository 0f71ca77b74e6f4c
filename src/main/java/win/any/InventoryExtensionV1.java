package win.any;

import any.common.CheckSumCollater;
import any.common.CollectorException;
import any.common.Logger;
import any.common.PropertiesRuntimeParser;
import any.common.ScriptRuntime;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collects domain details for the computer.
 * Note that this gets the computer name, the domain and the domain role
 * of the computer.
 * 
 * @version 2
 */
public class InventoryExtensionV1 extends CollectorV2{
	
	/**
	 * Version number of the collector. 
	 */
	private static final int RELEASE = 2;
	
	private static final String[] TABLENAME = {"WIN_INVENTORY_EXTENSION_V1"};

	/**
	 * Description of this collector.
	 */
	private static final String DESCRIPTION = "";
	private static final String[] COMPATIBLE_OS = {"Windows"};
		
    /*  
     * Tables used by this collector.  Each inner list holds the columns
     * of one table, in the order of TABLENAME.
     */
    private final static CollectorTable.Column[][] TABLE_DEFINITION = {
            		
		{new CollectorTable.Column("COMPUTER_NAME", Types.VARCHAR, 255),
		 new CollectorTable.Column("DOMAIN", Types.VARCHAR, 128),
		 new CollectorTable.Column("IS_DOMAIN_CONTROLER", Types.SMALLINT, 0),
		 new CollectorTable.Column("IS_DOMAIN_MEMBER", Types.SMALLINT, 0)}             			
 	};
	private final String COLLECTOR_NAME = this.getClass().getName();
	
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    /**
     * Boolean columns hold Short values, 1 for true and 0 for false, to match the SMALLINT
     * columns in TABLE_DEFINITION.
     */
    private static final Short TRUE = new Short("1");
    private static final Short FALSE = new Short("0");
    
    private static final String SCRIPT_NAME = "inventoryextension.vbs";
    
    private Logger log = new Logger(this);
    
	/**
	 * Required method. 
	 */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
	
	/**
	 * Required method.
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * Required method.
	 */
	public String getDescription() {
		return DESCRIPTION;
	}
	
	/**
	 * Required method.
	 */
	public Vector getParameters() {
		return new Vector();
	}
    
	/**
	 * Required method 
	 */
	public CollectorTable[] getTables() {
		// A new table array is built on each call, and TABLE_DEFINITION[i] must line up with
		// TABLENAME[i] or columns land on the wrong table.
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for( int i=0; i<TABLENAME.length; i++) {
			tables[i] = new CollectorTable(TABLENAME[i]);
			for( int j=0; j<TABLE_DEFINITION[i].length; j++) {
				tables[i].addColumn( TABLE_DEFINITION[i][j]);		
	        }
        }
		return tables;
	}
	    
	/**
	 * Method wrapper for catch-all exception. 
	 */
	public Message[] executeV2() {
		// Log that the collector has started.
		log.logCollectorEntryInformation();
		
		Message[] result = null;
		// Wrap the method body in a catch-all exception handler.
		try
		{
			// A CollectorException returns its own error messages, and any other exception is
			// wrapped, so this method always returns messages and never throws; result logging
			// happens only on success.
			result = internalExecute();
		}
		catch ( CollectorException e)
		{
			// Return the error information.
			return e.getErrorMessages( this);			
		}
		catch ( Exception e)
		{	
			// Wrap the exception into an CollectorException and return it.
			return CollectorException.createErrorMessagesFromException( this, e);
		}	
		
		// Log the results that are being returned.
		log.logResultMessages(result);
		
		return ( result);
	}
	
	/**
	 * Method that contains the actual collector logic.
	 * @return Population populated with WIN_INVENTORY_EXTENSION_V1 table
	 * @throws CollectorException
	 */
	public Message[] internalExecute() throws CollectorException {
		Message[] messagesToReturn = null;
		// Prepare the local data structures. 
        // Get a handle to the tables being populated by this collector 
        CollectorTable[] tables = getTables();
        // Get the columns for each table 
        Vector[] tableColumns = new Vector[TABLENAME.length];
        // Create the message objects 
        messagesToReturn = new Message[TABLENAME.length];  
        // Element 0 of each message's data vector is the header row, so readers of the message
        // must skip it before reading data rows.
        for (int i=0; i<TABLENAME.length; i++) {
        	messagesToReturn[i] = new Message(TABLENAME[i]);
        	tableColumns[i] = tables[i].getColumns();
        	String[] columnHeaders = new String[tableColumns[i].size()];
        	// Add the column names to the message object 
        	for (int j=0; j < tableColumns[i].size(); j++) {
        		columnHeaders[j] = ((CollectorTable.Column)tableColumns[i].elementAt(j)).getName();
        	}
        	// Add the column table headers 
        	messagesToReturn[i].getDataVector().addElement(columnHeaders);
        }	  
        	
		try{
					
			// Make sure the script has not been altered before running it. 
            if (!CheckSumCollater.isExecutableTheSame(SCRIPT_NAME, this)) {
    	        String[] args = { SCRIPT_NAME + " [checksum not correct]" };
            	throw new CollectorException("HCVHC0012E", COMMON_MESSAGE_CATALOG,
    	        		"An error occured attempting to run the {0} command", args);            	
            }     
			// Launch the script to gather info. 
			ScriptRuntime scriptRuntime = new ScriptRuntime(SCRIPT_NAME, this);
			// Parser to get data from the script output 
			PropertiesRuntimeParser scriptRuntimeParser = new PropertiesRuntimeParser(scriptRuntime);
            // Run the script and parse its output 
            scriptRuntimeParser.runAndParse();
            // the nodes with a name=computer
            AbstractList nodes = scriptRuntimeParser.getNodesWithName("computer");
            //get the data vector for reference 
            Vector dataVector = messagesToReturn[0].getDataVector();
            // pull out the properties from each computer node - there should only be a single value for each.
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            	PropertiesRuntimeParser.Node node = (PropertiesRuntimeParser.Node) iterator.next();
	        	// The array is sized from the table definition, but only indexes 0 to 3 are
	        	// filled, so adding a column to TABLE_DEFINITION leaves that column null unless a
	        	// value is also set here.
	        	Object[] values = new Object[tableColumns[0].size()];
	        	Short isDomainControl = FALSE;	
	        	Short isDomainMember = FALSE;
	            
	            values[0] = node.getProperty("Name");
	            log.debug("Computer name = "+values[0]);
	            values[1] = node.getProperty("Domain");
	            log.debug("Domain = "+values[1]);
	            // get the domain role of this computer
	            String domainRole = node.getProperty("DomainRole");
	            log.debug("Domain role = "+domainRole);
	            // Roles 4 and 5 set only the controller flag and roles 1 and 3 only the member
	            // flag, so a row never has both set to TRUE; any other value, including an empty
	            // one, leaves both FALSE.
	            if (domainRole.equalsIgnoreCase("4") || domainRole.equalsIgnoreCase("5")) {
	            	isDomainControl = TRUE;
	            }
	            else if (domainRole.equalsIgnoreCase("1") || domainRole.equalsIgnoreCase("3")) {
	            	isDomainMember = TRUE;
	            }
	            values[2] = isDomainControl;
	            log.debug("Is domain controler = "+isDomainControl);
	            values[3] = isDomainMember;
	            log.debug("Is domain member = "+isDomainMember);
	            dataVector.addElement(values);
            }
		}catch(CollectorException e){
			// This is rethrown unchanged so the checksum error keeps its own message id instead of
			// being wrapped as an unhandled exception below.
			throw e;
		}
		catch(Exception e){
			// An unexpected exception occurred. We will not return a valid population.
			throw new CollectorException( "HCVHC0000E", COMMON_MESSAGE_CATALOG, 
					"The {0} collector encountered an exception in the {1} method." +
					"The following exception was not handled: {2}", 
					new Object[] { this.getClass().getName(), "internalExecute()", e.getClass().toString()}, e );				
		}	
		// Return the population
		return messagesToReturn;
		}

	/**
	 * Manual check that calls every required method and then prints each returned message, the
	 * header row included.
	 */
	public static void main(String[] args) throws Exception {
		InventoryExtensionV1 i = new InventoryExtensionV1();
		i.getTables();
		i.getCompatibleOS();
		i.getDescription();
		i.getParameters();
		i.getReleaseNumber();
		i.getTableName();
		i.getTableStructure();
		Message[] m = i.executeV2();
		for( int j=0; j<m.length; j++) {
			Message message = m[j];
			System.out.println(message.toString());
		}
	}

}
