package bingo.touch.newcore.plugins.contractEx;

/**
 * One phone contact: name, cell phone number and where it was read from (e.g. "phone").
 */
public class ContractInfo {
	protected String name;
	protected String cellphone;
	protected String from;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}
}
