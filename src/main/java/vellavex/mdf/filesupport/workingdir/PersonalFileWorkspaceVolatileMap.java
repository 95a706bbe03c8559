package vellavex.mdf.filesupport.workingdir;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFVolatileMapImpl;

/**
 * The personal working directory of each owner object, as OS path string.
 */
public class PersonalFileWorkspaceVolatileMap extends MDFVolatileMapImpl {

	private static final long serialVersionUID = 1L;

	public PersonalFileWorkspaceVolatileMap(MDFOutermostPackageImpl repository, String name) {
		super(repository, name);
	}
}
