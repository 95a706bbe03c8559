package vellavex.mdf.filesupport;

/**
 * Holds the printer that shows file action results to the user. Headless it holds none.
 */
public final class FileActionsInfoViewPrinterRegistry {
	private static volatile IFileActionsInfoViewPrinter resultPrinter;

	/**
	 * @return <code>null</code> when no printer is registered
	 */
	public static IFileActionsInfoViewPrinter getResultPriniter() {
		return resultPrinter;
	}

	public static void setResultPriniter(IFileActionsInfoViewPrinter printer) {
		resultPrinter = printer;
	}
}
