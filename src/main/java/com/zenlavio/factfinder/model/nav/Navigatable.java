/*
 * Contract for navigation items: mark their contents as selected in the graph, build an
 * application policy, and expose those contents.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.Set;

public interface Navigatable
{
   void setNavSelected(YFilesModelMapper modelMapper, boolean flag,
                       boolean isMachineNavItemSelectedItemInGraph);

   ApplicationPolicy createAppPolicy();

   Set<? extends Object> getContents();
}
