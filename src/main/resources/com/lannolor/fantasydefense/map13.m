# Stage 13: campaign 2, level 6.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 330
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 11 13 -2 0 0 3 -5 0 0 -6 3 0 0 -3
path 6 18 0 -2 -2 0 0 -6 3 0 0 -3
prop 0 12 50
prop 10 16 51
prop 1 17 59
prop 6 12 56
prop 9 8 52
wave 0 4 30
wave 1 4 24
wave 3 4 36
wave 4 2 24
wave 0 6 30
wave 0 6 30
wave 1 7 24
wave 3 6 36
wave 4 4 24
wave 8 1 60
wave 8 1 60
