/*
 * Sorts Drive files by title in ascending order using case-sensitive String.compareTo; a file with
 * a null title throws.
 */
package kr.dravevel.neonote.drive;

import com.google.api.services.drive.model.File;

import java.util.Comparator;

public class FileTitleAscCompare implements Comparator<File>
{
    @Override
    public int compare(File lhs, File rhs)
    {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
