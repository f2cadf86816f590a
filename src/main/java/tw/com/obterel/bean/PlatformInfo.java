/*
 * Holds a board's platform version, company id, board id and AC power-cycle flag as mutable ints,
 * with named constants for the known values. KVMMain fills in the company id, board id and
 * AC-cycle flag from its optional arguments and falls back to these defaults when they are absent.
 */
package tw.com.obterel.bean;

public class PlatformInfo{
	
	//Platform version
	public static final int UNKNOW   = -1;
	public static final int AST2050 = 87;
	public static final int AST2100 = 88;
	public static final int WPCM450 =89;
	
	//company id
	public static final int COMPANY_ID_DEFAULT  = 0;
	public static final int COMPANY_ID_ATEN 	= 1;
	public static final int COMPANY_ID_SMC		= 2;
	
	//board id
	public static final int BOARD_ID_DEFAULT 	= 0;


    //has AC power cycle
    public static final int BOARD_ACCYCLE = 0;

    private int platformVer;
    private int companyId;
    private int boardId;
    private int hasACCycle;

	/**
	 * The no-argument form starts with an unknown platform version of -1 and sets every other
	 * field to 0.
	 */
	public PlatformInfo(){
        this(UNKNOW, COMPANY_ID_DEFAULT, BOARD_ID_DEFAULT, BOARD_ACCYCLE);
    }

	public PlatformInfo(int ver, int companyId, int boardId, int accycle){
        platformVer = ver;
        this.companyId = companyId;
        this.boardId = boardId;
        hasACCycle = accycle;
    }

    public int getBoardId(){
        return boardId;
    }

    public void setBoardId(int id){
        boardId = id;
    }

    public int getHasACCycle(){
        return hasACCycle;
    }

    public void setHasACCycle(int value){
        hasACCycle = value;
    }

	public int getCompanyId(){
		return companyId;
	}

	public void setCompanyId(int id){
		companyId = id;
	}

    public int getPlatformVer(){
        return platformVer;
    }

    public void setPlatformVer(int ver){
        platformVer = ver;
    }
}
