package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.LookupSwitch;
import fr.velvefen.captransf.bytecode.TableSwitch;

/**
 * Simplifies the jumps of a chain of blocks.
 * Branches whose target is a block with opcode 112 or 168 are redirected
 * to the target of that block. A block with opcode 112 or 168 whose target
 * has opcode 119, 120, 121, 122 or 147 takes over the opcode and the index
 * of its target.
 */
class JumpSimplifier
{
    /**
     * Redirects the jumps of the chain until a pass changes nothing,
     * with at most 50 passes.
     *
     * @param node the first block of the chain; nothing is done unless
     * {@link ConversionException#mode} is 0.
     */
    static void simplifyJumps(BasicBlock node)
    {
        //--------------------------------------------------------------
        // replace targets that are jumps by the targets of these jumps
        //--------------------------------------------------------------
        boolean again = true;
        // The pass limit bounds the work when jumps form a cycle, since a cycle would keep setting
        // again to true forever; returning leaves the targets as far as they were redirected.
        int passes = 0;
        while ((ConversionException.mode == 0) && again)
        {
            // give up after 50 passes
            if (passes >= 50)
            {
                return;
            }
            // A pass that redirects nothing leaves again false and ends the loop, so the chain is
            // final once every target is no longer a block with opcode 112 or 168.
            again = false;
            passes++;

            for (BasicBlock current = node;
                 (ConversionException.mode == 0) && (current != null);
                 current = current.next)
            {
                // The opcode is read before the switch, so a block whose opcode is taken over in
                // this pass is handled with its new opcode only in the next pass.
                int opcode = current.opcode;

                if (ConversionException.mode == 0)
                {
                    switch (opcode)
                    {
                        // branches
                        case 96:
                        case 97:
                        case 98:
                        case 99:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 108:
                        case 109:
                        case 110:
                        case 111:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                        case 160:
                        case 161:
                        case 162:
                        case 163:
                        case 164:
                        case 165:
                        case 166:
                        case 167:
                        {
                            // The operand of a branch is the index of its target block; one
                            // redirection per pass moves it a single step along a chain of jumps.
                            BasicBlock nextToTest =
                                BasicBlock.getBlock(current.operand);

                            int flowOpcode = nextToTest.opcode;

                            if (ConversionException.mode == 0)
                            {
                                if ((flowOpcode == 112) ||
                                    (flowOpcode == 168))
                                {
                                    // The redirected branch keeps its own opcode; only its target
                                    // changes.
                                    current.operand = nextToTest.operand;
                                    again = true;
                                }
                            }
                            break;
                        }

                        // jumps
                        case 112:
                        case 168:
                        {
                            BasicBlock nextToTest =
                                BasicBlock.getBlock(current.operand);

                            // A jump to a jump is shortened, and a jump to a block with opcode
                            // 119, 120, 121, 122 or 147 is replaced by a copy of that block, so
                            // control no longer passes through the target.
                            switch (nextToTest.opcode)
                            {
                                case 112:
                                case 168:
                                    current.operand = nextToTest.operand;
                                    again = true;
                                    break;

                                // the jump takes over the instruction it leads to
                                case 119:
                                case 120:
                                case 121:
                                case 122:
                                case 147:
                                    // Opcode and operand are copied together so the block stays
                                    // consistent with the instruction it now repeats.
                                    current.opcode = nextToTest.opcode;
                                    current.operand = nextToTest.operand;
                                    again = true;
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        // table branches
                        case 115:
                        case 116:
                        {
                            TableSwitch info = (TableSwitch)current.extra;

                            // The default target is redirected like the other targets of the table.
                            BasicBlock nextToTest = BasicBlock.getBlock(info.defaultTarget);
                            int flowOpcode = nextToTest.opcode;

                            if ((flowOpcode == 112) || (flowOpcode == 168))
                            {
                                info.defaultTarget = nextToTest.operand;
                                again = true;
                            }

                            // Each entry of values is redirected separately; an empty values
                            // array leaves only the default target to check.
                            for (int i = 0;
                                 (ConversionException.mode == 0) &&
                                     (i < info.targets.length);
                                 i++)
                            {
                                nextToTest = BasicBlock.getBlock(info.targets[i]);

                                int bodyOpcode = nextToTest.opcode;

                                if (ConversionException.mode == 0)
                                {
                                    if ((bodyOpcode == 112) ||
                                        (bodyOpcode == 168))
                                    {
                                        info.targets[i] = nextToTest.operand;
                                        again = true;
                                    }
                                }
                            }
                            break;
                        }

                        // entry branches
                        case 117:
                        case 118:
                        {
                            // Blocks with opcode 117 or 118 carry a LookupSwitch, whose start index
                            // and indices are redirected the same way as those of a table.
                            LookupSwitch info = (LookupSwitch)current.extra;

                            BasicBlock nextToTest = BasicBlock.getBlock(info.defaultTarget);
                            int flowOpcode = nextToTest.opcode;

                            if ((flowOpcode == 112) || (flowOpcode == 168))
                            {
                                info.defaultTarget = nextToTest.operand;
                                again = true;
                            }

                            for (int i = 0;
                                 (ConversionException.mode == 0) &&
                                     (i < info.targets.length);
                                 i++)
                            {
                                nextToTest = BasicBlock.getBlock(info.targets[i]);

                                int bodyOpcode = nextToTest.opcode;

                                if (ConversionException.mode == 0)
                                {
                                    if ((bodyOpcode == 112) ||
                                        (bodyOpcode == 168))
                                    {
                                        info.targets[i] = nextToTest.operand;
                                        again = true;
                                    }
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    } // End of switch.
                } // End of if.
            } // End of for.
        } // End of while.
    } // End of simplifyJumps.
}
