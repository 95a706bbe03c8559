// Stands in for the repository server's rights (IAuthorityProvider): a table of object and attribute authorities.
package vellavex.mdf.stub;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import com.elredor.generalStore.model.authority.DBAuthorityCheckResult;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import vellavex.authentication.ILogin;

/**
 * Objects and attributes missing from the table carry no authority and stay unrestricted.
 */
public class StubAuthorityProvider implements IAuthorityProvider<StubAuthorityProvider.Authority, MDFObject, MDFObject> {

	public enum Authority implements RefEnum {
		NONE, READ, WRITE
	}

	private final Map<String, Authority> _objects = new HashMap<String, Authority>();

	private final Map<List<Object>, Authority> _attributes = new HashMap<List<Object>, Authority>();

	public void setObjectAuthority(MDFObject object, Authority authority) {
		_objects.put(object.getUUID(), authority);
	}

	public void setAttributeAuthority(RefClass metaClass, String attributeName, Authority authority) {
		_attributes.put(Arrays.<Object>asList(metaClass, attributeName), authority);
	}

	@Override
	public Authority getObjectAuthority(RefObject obj, Map<String, RefEnum> values) {
		return _objects.get(((MDFObject) obj).getUUID());
	}

	@Override
	public Authority getMetaAttributeAuthority(RefClass objRefClass, String strMetaAttributeName) {
		return _attributes.get(Arrays.<Object>asList(objRefClass, strMetaAttributeName));
	}

	@Override
	public EnumSet<Authority> getReadAccessEnumSet() {
		return EnumSet.of(Authority.READ, Authority.WRITE);
	}

	@Override
	public EnumSet<Authority> getWriteAccessEnumSet() {
		return EnumSet.of(Authority.WRITE);
	}

	@Override
	public Authority getMetaClassAuthority(RefClass objRefClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<RefObject> getMetaClassesByAuthority(String strAuthorityRestriction, Set<? extends Authority> setAuthorities) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DBAuthorityCheckResult loginPrimaryModel(ILogin objLike) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Authority getLifecycleAuthorityRestriction(MDFObject objLifeCycleOwner, MDFObject obj, Map<String, RefEnum> authorityMapping) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCheckoutBranchDenied(RefObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCheckoutRevisionDenied(RefObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReuseDenied(RefObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCheckinDenied(RefObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReuseDenied(MDFClass obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWriteWithoutLock(RefClass obj, String strAttributeName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasAdminObjectAuthority() {
		throw new UnsupportedOperationException();
	}

	@Override
	public MDFObject getCurrentUserRole() {
		throw new UnsupportedOperationException();
	}

	@Override
	public RefEnum getCreationAuthorityEnum() {
		throw new UnsupportedOperationException();
	}

	@Override
	public RefEnum getCreationWithoutLockAuthorityEnum() {
		throw new UnsupportedOperationException();
	}

	@Override
	public MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMetaclassWithRelationWritable(MDFClass clazz, String relationName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMetaclassWritable(MDFClass clazz) {
		throw new UnsupportedOperationException();
	}
}
